/*
 * Shared launcher helpers: a pretty-printing Gson, a single-thread executor, window icons and a
 * two-decimal number format, plus functions that pick the work folder, classify the CPU
 * architecture and start a separate Java process running a jar. launch builds the command in this
 * order: Java executable, a heap limit chosen by architecture, G1 flags, the caller's JVM
 * arguments, -jar and the jar path, then program arguments. It runs the command in the project
 * folder with APPDATA pointing at the work folder. It closes the Loader in its finally block, so
 * this happens whether or not the process starts. getJavaFolder turns the Loader's configured Java
 * folder into the executable passed to launch.
 */
package com.github.garlatra.launcher.util;

import com.github.garlatra.launcher.configuration.JsonConfiguration;
import com.github.garlatra.launcher.loader.Loader;
import com.github.garlatra.launcher.logger.Logger;
import com.github.garlatra.launcher.util.io.IOUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.awt.image.BufferedImage;
import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Util {

    public static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * A single thread, so submitted tasks run one at a time in submission order.
     */
    public static final ExecutorService EXECUTOR_SERVICE = Executors.newFixedThreadPool(1);
    public static final BufferedImage ICON_16X16 = IOUtil.readImage("runtime/icon_16x16.png"),
                ICON_32X32 = IOUtil.readImage("runtime/icon_32x32.png");

    /**
     * For example, 1000 formats as "1000.00" and 3.14159 as "3.14". The decimal separator follows
     * the default locale.
     */
    public static final DecimalFormat DECIMAL_FORMAT = new DecimalFormat("0.00");

    public final static File getWorkFolder() {
        File file;
        String osName = System.getProperty("os.name").toLowerCase();

        // On Windows the drive root C:\ is the work folder when it exists. Other systems, and
        // Windows without C:\, use getWorkFolderUser.
        if(osName.startsWith("windows")) {
            file = new File("C:\\");

            if(!file.exists()) {
                file = getWorkFolderUser();
            }
        } else {
            file = getWorkFolderUser();
        }

        return file;
    }

    public final static File getWorkFolderUser() {
        File file;
        // Uses the AppData environment variable when set. Otherwise it uses user.home, or "." if
        // that property is missing.
        String appdata = System.getenv("AppData");

        if(appdata == null) {
            file = new File(System.getProperty("user.home", "."));
        } else {
            file = new File(appdata);
        }

        return file;
    }

    public final static String getName() {
        return System.getProperty("os.name");
    }

    /**
     * Caches the result after the first successful lookup. Callers that race simply compute the
     * same value.
     */
    static String ARCHITECTURE = null;
    public final static String getArchitecture() {
        try {
            if(ARCHITECTURE == null) {
                final String osArch = System.getProperty("os.arch"),
                        result;

                // The 64-bit tests must come first because "armv8..." also starts with "arm". For
                // example, "armv8l" gives "64" while "armv7l" gives "32".
                if(osArch.equals("amd64") ||
                        osArch.equals("x86-64") ||
                        osArch.equals("x86_64") ||
                        osArch.startsWith("armv8") ||
                        osArch.startsWith("aarch64")) {
                    result = "64";
                } else if(osArch.equals("i386") ||
                        osArch.equals("i686") ||
                        osArch.equals("x86") ||
                        osArch.startsWith("arm") ||
                        osArch.startsWith("aarch32")) {
                    result = "32";
                } else {
                    // This InternalError, like a missing os.arch, is caught below and yields
                    // "unsupported". That result is not cached, so the next call checks again.
                    throw new InternalError(String.format("Unsupported arch '%s'", osArch));
                }

                ARCHITECTURE = result;
            }

            return ARCHITECTURE;
        } catch(Exception | InternalError exception) {
            return "unsupported";
        }
    }

    public final static String getJavaFolder() {
        final JsonConfiguration configuration = Loader.INSTANCE.configuration;
        final String javaFolder = configuration.getJavaFolder();
        Logger.info("%s", javaFolder);

        // Null or the literal "java" means the java found on PATH. For example, "C:\jre" becomes
        // "C:\jre\bin\java.exe" wrapped in double quotes.
        if(javaFolder == null || javaFolder.equals("java")) {
            return "java";
        }

        return String.format("\"%s\\bin\\java.exe\"", javaFolder);
    }

    public final static void launch(String javaFolder, final List<String> jvmArgList,
                                    final List<String> argList, final String jarFile) {
        launch(javaFolder, jvmArgList, argList, jarFile, false);
    }

    public final static void launch(String javaFolder, final List<String> jvmArgList,
                                    final List<String> argList, final String jarFile, final boolean printLogs) {
        try {
            final ProcessBuilder processBuilder = new ProcessBuilder();
            processBuilder.directory(Loader.INSTANCE.configuration.getProjectFolder());
            processBuilder.environment().put("APPDATA", getWorkFolder().getAbsolutePath());

            final List<String> commands = new ArrayList<>();
            commands.add(javaFolder);

            // Only "32" gets the 768M heap. "64" and "unsupported" both get 1G.
            if(getArchitecture().equals("32")) {
                commands.add("-Xmx768M");
            } else {
                commands.add("-Xmx1G");
            }

            commands.add("-XX:+UnlockExperimentalVMOptions");
            commands.add("-XX:+UseG1GC");

            if(jvmArgList != null) {
                commands.addAll(jvmArgList);
            }

            commands.add("-jar");
            commands.add(jarFile);

            if(argList != null) {
                commands.addAll(argList);
            }

            processBuilder.command(commands);
            // start() returns without waiting for the child process, and its output is not read
            // here.
            processBuilder.start();
        } catch (Exception exception) {
            try {
                com.github.garlatra.launcher.exception.Exception.exception(exception, "Unable to launch main launcher.");
            } catch (com.github.garlatra.launcher.exception.Error ignored) {}
        } finally {
            // Runs on both success and failure, so any call to launch ends the current Loader.
            Loader.INSTANCE.close();
        }
    }

}
