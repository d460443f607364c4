/*
 * Writes timestamped log lines to launcher.log in the work folder and echoes each one to standard
 * output. The info, warn and error helpers all funnel into the synchronized log method, which
 * opens the file in append mode on every call, splits the formatted message on newlines so each
 * line gets its own timestamp and level prefix, and then appends an optional stack trace. LOG_FILE
 * is fixed once, when the class loads; if that setup throws, the failure is reported and LOG_FILE
 * stays null.
 */
package com.github.garlatra.launcher.logger;

import com.github.garlatra.launcher.util.Util;
import com.github.garlatra.launcher.util.io.IOUtil;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    /**
     * Built once by the static block below, from IOUtil.deleteFile and then IOUtil.createFile on
     * the work-folder path; null if either call throws.
     */
    final static File LOG_FILE;

    static {
        File file = null;

        try {
            file = IOUtil.createFile(IOUtil.deleteFile(new File(Util.getWorkFolder(), "launcher.log")));
        } catch (Exception ex) {
            try {
                // An Error thrown while reporting is swallowed so that class loading still
                // finishes.
                com.github.garlatra.launcher.exception.Exception.exception(ex, "Unable to initialize log.");
            } catch (com.github.garlatra.launcher.exception.Error e) {}
        }

        LOG_FILE = file;
    }

    /**
     * Inside this class it is only used from the synchronized log method, which keeps the
     * non-thread-safe SimpleDateFormat to one caller at a time.
     */
    final static SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss");

    public static final void info(final String format, final Object... objects) {
        log("INFO", format, objects);
    }

    public static final void error(final Exception exception, final String format, final Object... objects) {
        log(exception, "ERROR", format, objects);
    }

    public static final void error(final String format, final Object... objects) {
        log("ERROR", format, objects);
    }

    public static final void warn(final String format, final Object... objects) {
        log("WARN", format, objects);
    }

    public static final void log(final String level, final String format, final Object... objects) {
        log(null, level, format, objects);
    }

    /**
     * Synchronized so lines from concurrent callers don't interleave. For example, format "a\nb"
     * writes two lines, "dd.MM.yyyy HH:mm:ss [INFO] a" and "dd.MM.yyyy HH:mm:ss [INFO] b".
     */
    public static final synchronized void log(final Exception exception, final String level, final String format, final Object... objects) {
        BufferedWriter writer = null;

        try {
            // The true flag appends, so each call adds to the file rather than replacing it.
            writer = new BufferedWriter(new FileWriter(LOG_FILE, true));

            for(final String line : String.format(format, objects).split("\n")) {
                final String strLine = String.format("%s [%s] %s",
                        DATE_FORMAT.format(new Date()), level, line);
                System.out.println(strLine);
                writer.append(strLine);
                writer.newLine();
            }

            if(exception != null) {
                StringWriter stringWriter = null;
                PrintWriter printWriter = null;

                try {
                    stringWriter = new StringWriter();
                    printWriter = new PrintWriter(stringWriter);
                    exception.printStackTrace(printWriter);

                    final String stackTrace = stringWriter.toString();
                    System.out.println(stackTrace);
                    // No newLine() follows because printStackTrace output already ends each frame
                    // with a line separator.
                    writer.append(stackTrace);
                } finally {
                    IOUtil.closeFinally(stringWriter, printWriter);
                }
            }

            writer.flush();
        } catch(final IOException ioException) {
            // IO failures go only to stderr; they are never rethrown to the caller.
            ioException.printStackTrace();
        } finally {
            IOUtil.closeFinally(writer);
        }
    }

}
