/*
 * Downloads one update file from the project's web address into the updates folder, reports
 * progress and speed to the Loader, then acts on the file according to its update type. run opens
 * the connection and stores the content length in totalSize. downloadFile then decides whether a
 * transfer is needed: an existing file of the same length is reused and processed at once; any
 * other existing file is deleted and fetched again. After a full transfer, processDownloaded
 * relaunches with a new starter, starts the downloaded launcher jar, unpacks a Java archive and
 * records its folder, or just logs a client file.
 */
package com.github.garlatra.launcher.task;

import com.github.garlatra.launcher.configuration.JsonConfiguration;
import com.github.garlatra.launcher.loader.Loader;
import com.github.garlatra.launcher.logger.Logger;
import com.github.garlatra.launcher.util.Util;
import com.github.garlatra.launcher.util.io.IOUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadFile implements Runnable {

    final JsonConfiguration configuration;

    /**
     * Chooses the action taken after download and, through sortIndex, the task's order.
     */
    final JsonConfiguration.Update.Type type;
    final String url, fileName;
    final File file;

    /**
     * downloadSize counts the bytes written so far; totalSize holds the server-reported content
     * length, which is -1 when the server sends none.
     */
    final AtomicInteger downloadSize, totalSize;

    public DownloadFile(final JsonConfiguration configuration, final JsonConfiguration.Update.Type type, final String url) {
        this.configuration = configuration;
        this.type = type;

        this.url = url;
        // The file name is the last path segment. For example, url "updates/client.jar" gives
        // "client.jar", saved as updatesFolder/client.jar.
        final String[] split = url.split("/");
        fileName = split[split.length - 1];
        file = new File(this.configuration.getUpdatesFolder(), fileName);

        downloadSize = new AtomicInteger();
        totalSize = new AtomicInteger();
    }

    @Override
    public void run() {
        Logger.info("Start downloading %s file.", file.getAbsolutePath());
        Loader.INSTANCE.setProgressText("Downloading: %s.", fileName);

        InputStream inputStream = null;
        FileOutputStream outputStream = null;

        try {
            // The url is appended directly to project.web with no separator added, so one of the
            // two strings must supply the slash.
            final HttpURLConnection connection = (HttpURLConnection) new URL(configuration.project.web + url).openConnection();
            totalSize.set(connection.getContentLength());

            if(downloadFile()) {
                inputStream = connection.getInputStream();

                outputStream = new FileOutputStream(IOUtil.createFile(file));
                final byte[] buffer = new byte[4096];
                long startTime = System.currentTimeMillis();
                int readLength;

                while((readLength = inputStream.read(buffer)) != -1) {
                    outputStream.write(buffer, 0, readLength);
                    int currentSize = downloadSize.addAndGet(readLength);
                    double downloadSpeedInKb = 0;

                    // During the first second timeInSecs is zero and the division throws
                    try {
                        final long timeInSecs = (System.currentTimeMillis() - startTime) / 1000L;
                        // Uses integer division. For example, 2,048,000 bytes after 2 s gives
                        // 1,024,000 B/s, which divided by 1024 is 1000.00.
                        downloadSpeedInKb = (currentSize / timeInSecs) / 1024D;
                    } catch (ArithmeticException ignored) {}

                    // For example, 512 of 2048 bytes gives (int)(0.25 * 100) = 25.
                    final int percentage = (int)((double) currentSize/totalSize.get() * 100);
                    Loader.INSTANCE.setProgressValue(percentage, percentage + "%");

                    Loader.INSTANCE.setSpeedValue("Speed: %s/kbps", Util.DECIMAL_FORMAT.format(downloadSpeedInKb));
                }

                // Closed before processDownloaded so the file is complete on disk before it is
                // launched or unpacked. The finally block closes it again.
                outputStream.close();
                processDownloaded();
            }
        } catch(Exception exception) {
            try {
                com.github.garlatra.launcher.exception.Exception.exception(exception,
                        String.format("Error while downloading %s file.", fileName));
            } catch (com.github.garlatra.launcher.exception.Error ignored) {}
        } finally {
            IOUtil.closeFinally(inputStream, outputStream);
        }
    }

    /**
     * Returns the enum ordinal, so tasks sort in the declaration order of Update.Type.
     */
    public int sortIndex() {
        return type.ordinal();
    }

    boolean downloadFile() {
        if(file.exists()) {
            // Length equal to the content length is the only check used. A match counts as already
            // downloaded, so processDownloaded runs here and run skips the transfer.
            if(file.length() == totalSize.get()) {
                processDownloaded();
                return false;
            }

            // A file of the wrong size is removed so the download rewrites it from scratch.
            IOUtil.deleteFile(file);
        }

        return true;
    }

    void processDownloaded() {
        switch(type) {
            case STARTER: {
                // A new starter is launched only when the loader's relaunch flag is set; otherwise
                // nothing happens.
                if(!Loader.INSTANCE.relaunch.get()) {
                    return;
                }

                Logger.info("Relaunch with downloaded launcher...");
                // Starts the downloaded jar with the SLauncher.verified=true system property and
                // no program arguments. Util.launch then closes the Loader.
                Util.launch(Util.getJavaFolder(), Arrays.asList("-DSLauncher.verified=true"), null, file.getAbsolutePath());
                break;
            }
            case LAUNCHER: {
                final Loader loader = Loader.INSTANCE;
                loader.setProgressValue(0, "Initialization...");
                loader.setProgressText("Starting launcher, please wait...");

                try {
                    // The 500 ms pause lets the progress text update before Util.launch, which
                    // closes the Loader in its finally block.
                    TimeUnit.MILLISECONDS.sleep(500L);
                } catch (InterruptedException ignored) {}

                Util.launch(Util.getJavaFolder(), Arrays.asList("-Dlauncher.debug=true",
                                "-Dlauncher.stacktrace=true",
                                "-Dlauncher.usecustomdir=true",
                                "-Dlauncher.customdir=" + Util.getWorkFolder().getAbsolutePath()),
                        null, file.getAbsolutePath());
                break;
            }
            case JAVA: {
                try {
                    Loader.INSTANCE.setProgressText("Unpack java...");

                    String javaFolderName = fileName;

                    int lastIndexOf;
                    // Only the last extension is stripped: "jre.zip" becomes "jre" and
                    // "jre.tar.gz" becomes "jre.tar".
                    if((lastIndexOf = javaFolderName.lastIndexOf('.')) != -1) {
                        javaFolderName = javaFolderName.substring(0, lastIndexOf);
                    }

                    Logger.info("Start unpack java archive!");

                    // The target folder under the updates folder is rebuilt through deleteFile and
                    // createFile before unpacking.
                    final File javaFolder = IOUtil.createFile(IOUtil.deleteFile(new File(Loader.INSTANCE.configuration.getUpdatesFolder(), javaFolderName)));
                    IOUtil.unpackArchive(file, javaFolder);

                    Logger.info("Java unpacked!");
                    // Util.getJavaFolder later turns this stored path into its bin\java.exe
                    // command.
                    Loader.INSTANCE.configuration.setJavaFolder(javaFolder.getAbsolutePath());
                } catch (Exception exception) {
                    try {
                        com.github.garlatra.launcher.exception.Exception.exception(exception,
                                "Unable to unpack java archive!");
                    } catch (com.github.garlatra.launcher.exception.Error ignored) {}
                }

                break;
            }
            // With no break, CLIENT logs and then falls through to default, which only breaks.
            case CLIENT: {
                Logger.info("%s client file was downloaded!", fileName);
            }
            default:
                break;
        }
    }

}
