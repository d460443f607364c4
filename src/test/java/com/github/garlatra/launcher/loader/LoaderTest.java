/*
 * Tests DownloadFile's handling of each update type against a local Site. Most tests run one
 * download directly on the test thread, then check files under the updates folder and the loader's
 * window, progress and log. Loader.INSTANCE and its configuration are shared by every test, so
 * tests set the fields they rely on: web through Site, updates, and the Java folder.
 */
package com.github.garlatra.launcher.loader;

import com.github.garlatra.launcher.configuration.JsonConfiguration;
import com.github.garlatra.launcher.task.DownloadFile;
import com.github.garlatra.launcher.util.Util;

import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static com.github.garlatra.launcher.configuration.JsonConfiguration.Update.Type.*;
import static org.junit.jupiter.api.Assertions.*;

class LoaderTest {

    final JsonConfiguration configuration = Loader.INSTANCE.configuration;
    final File updates = configuration.getUpdatesFolder();

    @Test
    void queuesUpdatesByType() throws Exception {
        final Site site = new Site();
        // Gson's fromJson accepts these unquoted names and single quotes; the types are listed out
        // of order on purpose.
        configuration.updates = Arrays.asList(Util.GSON.fromJson("[{type: LAUNCHER, url: '/4'}, "
                + "{type: CLIENT, url: '/3'}, {type: STARTER, url: '/1'}, {type: JAVA, url: '/2'}]",
                JsonConfiguration.Update[].class));

        Loader.main(new String[0]);
        // Waiting on a no-op submitted after the downloads serves as a barrier for the downloads
        // queued before it.
        Util.EXECUTOR_SERVICE.submit(() -> {}).get();

        assertTrue(Loader.INSTANCE.isShowing());
        // Requests follow STARTER, JAVA, CLIENT, LAUNCHER order, not the order in the
        // configuration.
        assertEquals(Arrays.asList("/1", "/2", "/3", "/4"), site.requested);
    }

    @Test
    void downloadsClientFileOnce() throws Exception {
        final byte[] bytes = "client file".getBytes(StandardCharsets.UTF_8);
        new Site().files.put("/client.bin", bytes);
        final File file = new File(updates, "client.bin");
        // Removes any earlier copy so the first download actually writes the file.
        file.delete();

        download(CLIENT, "/client.bin");
        assertArrayEquals(bytes, Files.readAllBytes(file.toPath()));
        assertEquals(100, Loader.INSTANCE.progressBar.getValue());
        // A finished download leaves the bar at 100 with the text "100%".
        assertEquals("100%", Loader.INSTANCE.progressBar.getString());

        final byte[] kept = new byte[bytes.length];
        // Overwrites the file with zeros of the same length; the second download must leave them,
        // showing an existing file is not fetched again.
        Files.write(file.toPath(), kept);
        download(CLIENT, "/client.bin");
        assertArrayEquals(kept, Files.readAllBytes(file.toPath()));
    }

    @Test
    void reportsMissingFile() throws Exception {
        // A Site with no files answers 404 for every path.
        new Site();

        download(CLIENT, "/missing.bin");

        assertFalse(new File(updates, "missing.bin").exists());
        // The same message is shown in the window and logged as an ERROR line in launcher.log.
        assertEquals("Error while downloading missing.bin file.", Loader.INSTANCE.progressText.getText());
        assertTrue(new String(Files.readAllBytes(new File(Util.getWorkFolder(), "launcher.log").toPath()),
                StandardCharsets.UTF_8).contains("[ERROR] Error while downloading missing.bin file."));
    }

    @Test
    void unpacksJavaInsideItsFolder() throws Exception {
        final Site site = new Site();
        site.files.put("/jre.zip", zip("bin/java.exe"));
        // Its only entry, "../evil.txt", points outside the target folder; the test expects no
        // file there and an unchanged Java folder.
        site.files.put("/evil.zip", zip("../evil.txt"));
        final File javaFolder = new File(updates, "jre"), outside = new File(updates, "evil.txt");
        outside.delete();
        // Resets the shared Java folder that other tests change.
        configuration.setJavaFolder("java");

        download(JAVA, "/jre.zip");
        assertTrue(new File(javaFolder, "bin/java.exe").isFile());
        // After unpacking, the Java folder becomes the absolute path of the unpacked folder, named
        // "jre" after jre.zip here.
        assertEquals(javaFolder.getAbsolutePath(), configuration.getJavaFolder());

        download(JAVA, "/evil.zip");
        assertFalse(outside.exists());
        assertEquals(javaFolder.getAbsolutePath(), configuration.getJavaFolder());
    }

    @Test
    void keepsVerifiedStarter() throws Exception {
        new Site().files.put("/starter.jar", new byte[] {1});
        Loader.INSTANCE.setVisible(true);
        // Marks the starter as already verified, so this download must only save the file and keep
        // the window and executor alive.
        Loader.INSTANCE.relaunch.set(false);

        download(STARTER, "/starter.jar");

        assertTrue(new File(updates, "starter.jar").isFile());
        assertTrue(Loader.INSTANCE.isDisplayable());
        assertFalse(Util.EXECUTOR_SERVICE.isShutdown());
    }

    void download(final JsonConfiguration.Update.Type type, final String url) {
        // Running on the test thread makes the results visible as soon as this returns.
        new DownloadFile(configuration, type, url).run();
    }

    /**
     * Zip with the single given entry holding one byte.
     */
    static byte[] zip(final String entry) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();

        try(final ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            zip.write(1);
        }

        return bytes.toByteArray();
    }

}
