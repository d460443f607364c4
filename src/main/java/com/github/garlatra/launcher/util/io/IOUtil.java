package com.github.garlatra.launcher.util.io;

import com.github.garlatra.launcher.loader.Loader;
import com.github.garlatra.launcher.util.Util;

import java.awt.image.BufferedImage;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

/**
 * I/O Util
 */
public class IOUtil {

    /**
     * Read an image as buffered from the classpath.
     *
     * @param image - The image being read.
     * @return The image instance, or null if it could not be loaded.
     */
    public static final BufferedImage readImage(String image) {
        InputStream in = null;

        try {
            in = IOUtil.class.getClassLoader().getResourceAsStream(image);
            // A missing resource yields a null stream, which ImageIO rejects with an exception;
            // that lands in the catch below and null is returned.
            return ImageIO.read(in);
        } catch (Exception ex) {
            try {
                // The reporter may throw its own Error; it is swallowed so the caller still gets
                // null.
                com.github.garlatra.launcher.exception.Exception.exception(ex, String
                        .format("Unable to load %s runtime image.", image));
            } catch (com.github.garlatra.launcher.exception.Error ignore) {
            }
        } finally {
            // Safe on a null stream, since closeFinally skips nulls.
            closeFinally(in);
        }

        return null;
    }

    /**
     * Delete the specified file, or attempt to remove it after closing the program if it's unable to be deleted.
     *
     * @param file The file being deleted.
     * @return The instance of the file.
     */
    public static final File deleteFile(File file) {

        if (file.exists()) {
            // if it can't be deleted, it'll try to delete it after exiting the program.
            if (!file.delete()) {
                // Deletion is retried when the JVM exits; the same instance is returned either
                // way.
                file.deleteOnExit();
            }
        }

        return file;
    }

    /**
     * Create file instance, as long as it does not already exist.
     *
     * @param file The instance of the file being created.
     * @return The instance of the file.
     * @throws IOException If the file cannot be created.
     */
    public static final File createFile(File file) throws IOException {

        if (file.exists()) {
            return file;
        } else {
            File parent = file.getParentFile();
            // A file with no parent yields null here, which createDirectory ignores.
            createDirectory(parent);

            if (file.isFile()) {
                file.createNewFile();
            } else if (file.isDirectory()) {
                file.mkdir();
            }

            return file;
        }

    }

    public static final void createDirectory(File file) {
        // A null argument is ignored, and mkdirs also creates any missing ancestors.
        if (file != null) {
            if (!file.exists() && !file.isFile()) {
                file.mkdirs();
            }
        }
    }


    /**
     * Unpack the specified archive into the destination directory, overwriting existing files.
     *
     * @param src  The archive pending to unpack.
     * @param dest The destination of the archive.
     * @throws IOException If the archive cannot be read or unpacked.
     */
    public static final void unpackArchive(File src, File dest) throws IOException {
        ZipFile zipFile = null;

        try {
            zipFile = new ZipFile(src);
            int entriesWeight = 0;
            int finishedProgress = 0;
            InputStream is = null;
            FileOutputStream fos = null;
            List<ZipEntry> zipEntries = new ArrayList<ZipEntry>();
            Enumeration<? extends ZipEntry> en = zipFile.entries();


            // All entries are collected first so the total size is known before extraction starts,
            // which the percentage needs.
            while (en.hasMoreElements()) {
                ZipEntry entry = en.nextElement();
                zipEntries.add(entry);
                entriesWeight += entry.getSize();
            }

            String destPath = dest.getCanonicalPath();
            String destPrefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;

            //Time start for speed
            long startTime = System.currentTimeMillis();

            for (ZipEntry entry : zipEntries) {

                File destFile = new File(dest, entry.getName());
                String destFilePath = destFile.getCanonicalPath();
                // Entry names such as "../x" can resolve outside dest, so the canonical path must
                // equal dest or start with dest plus a separator. With dest /a/b the prefix is
                // "/a/b/", which rejects a sibling like /a/bc/x.
                if (!destFilePath.equals(destPath) && !destFilePath.startsWith(destPrefix)) {
                    throw new IOException(String.format("Entry %s is outside of the target directory.", entry.getName()));
                }
                if (entry.isDirectory()) {
                    createDirectory(destFile);
                } else {
                    createDirectory(destFile.getParentFile());

                    // FileOutputStream truncates an existing file, so older contents are
                    // overwritten.
                    destFile.createNewFile();
                    try {
                        is = zipFile.getInputStream(entry);
                        fos = new FileOutputStream(destFile);
                        copy(is, fos);

                        finishedProgress = (int) (finishedProgress + entry.getSize());

                        // Time
                        long time = System.currentTimeMillis();

                        // Speed In KBPS
                        double speed = 0;

                        try {
                            // Elapsed time is cut to whole seconds by integer division, so under
                            // one second this divides by zero and speed stays 0. Example:
                            // 3,145,728 bytes after 3 s gives 1,048,576 bytes/s, or 1024.0 KB/s.
                            speed = (finishedProgress / ((time - startTime) / 1000)) / 1024.0;
                        } catch (ArithmeticException ignore) {
                        }
                        // Share of the total bytes written so far; 512 of 2048 bytes gives 25.
                        int percentage = (int) ((finishedProgress / (double) entriesWeight) * 100);
                        Loader.INSTANCE.setProgressValue(percentage, percentage + "%");

                        Loader.INSTANCE.setSpeedValue("Speed: %s/kbps", Util.DECIMAL_FORMAT.format(speed));

                    } finally {
                        // Closes this entry's streams before the next entry reuses the variables,
                        // even when the copy fails.
                        closeFinally(is, fos);
                    }
                }

            }

        } finally {
            closeFinally(zipFile);
        }
    }

    /**
     * Copy the contents of the input stream to the output stream.
     *
     * @param input  The input stream.
     * @param output The output stream.
     * @return The number of bytes copied, or -1 if it exceeds the int range.
     * @throws IOException If reading or writing fails.
     */
    public static final int copy(InputStream input, OutputStream output) throws IOException {
        long count = copyLarge(input, output);

        // The bytes are still fully copied; only the returned count collapses to -1 above
        // Integer.MAX_VALUE.
        if (count > Integer.MAX_VALUE) {
            return -1;
        }

        return (int) count;
    }

    /**
     * Copy the contents of the input stream to the output stream using a 4096 byte buffer.
     *
     * @param input  The input stream.
     * @param output The output stream.
     * @return The number of bytes copied.
     * @throws IOException If the contents cannot be copied.
     */
    public static final long copyLarge(InputStream input, OutputStream output) throws IOException {
        return copyLarge(input, output, new byte[4096]);
    }

    /**
     * Copy the contents of the input stream to the output stream using the given buffer.
     *
     * @param input  The input stream.
     * @param output The output stream.
     * @param buffer The buffer used for copying.
     * @return The number of bytes copied.
     * @throws IOException If the contents cannot be copied.
     */
    public static final long copyLarge(InputStream input, OutputStream output, byte[] buffer) throws IOException {
        long count = 0L;
        int n;
        // Loops until end of stream; the count is a long so large streams do not overflow it.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    /**
     * Close the given closeables, skipping null ones.
     * <p>
     * Ignore any potential IOExceptions.
     */
    public static final void closeFinally(Closeable... closeables) {
        if (closeables != null && closeables.length != 0) {
            for (Closeable closeable : closeables) {
                if (closeable != null) {
                    try {
                        closeable.close();
                    } catch (IOException unused) {
                    }
                }
            }
        }
    }
}
