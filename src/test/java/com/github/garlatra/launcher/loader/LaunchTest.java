/*
 * End-to-end launch tests. Each test serves a generated jar from a local Site, runs a DownloadFile
 * for it, then waits for the started.properties that the launched JVM writes. It then checks the
 * system properties and JVM arguments that JVM was started with. The jar holds only a manifest
 * naming Started as its main class and the test classes as its Class-Path.
 */
package com.github.garlatra.launcher.loader;

import com.github.garlatra.launcher.configuration.JsonConfiguration;
import com.github.garlatra.launcher.task.DownloadFile;
import com.github.garlatra.launcher.util.Util;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import static com.github.garlatra.launcher.configuration.JsonConfiguration.Update.Type.*;
import static org.junit.jupiter.api.Assertions.*;

// Both jobs close the loader, the launcher's first, as it still needs the loader's queue.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class LaunchTest {

    final JsonConfiguration configuration = Loader.INSTANCE.configuration;
    /**
     * Started writes this file relative to its working folder, which the first test checks is the
     * project folder.
     */
    final File started = new File(configuration.getProjectFolder(), "started.properties");

    @Test
    @Order(1)
    void startsLauncherAndCloses() throws Exception {
        final Site site = new Site();
        site.files.put("/launcher.jar", jar());
        // Removes a file left by an earlier run so started() waits for a fresh one.
        started.delete();
        // Makes the window displayable so the test can later see that closing disposed it.
        Loader.INSTANCE.setVisible(true);

        Util.EXECUTOR_SERVICE.submit(new DownloadFile(configuration, LAUNCHER, "/launcher.jar"));
        Util.EXECUTOR_SERVICE.submit(new DownloadFile(configuration, CLIENT, "/after.bin"));
        // awaitTermination returns true only after shutdown and all running tasks finish, so this
        // proves the launcher download shut the executor down.
        assertTrue(Util.EXECUTOR_SERVICE.awaitTermination(30, TimeUnit.SECONDS));

        final Properties properties = started();
        assertEquals("true", properties.getProperty("launcher.debug"));
        assertEquals("true", properties.getProperty("launcher.stacktrace"));
        assertEquals("true", properties.getProperty("launcher.usecustomdir"));
        assertEquals(Util.getWorkFolder().getAbsolutePath(), properties.getProperty("launcher.customdir"));
        // Canonical paths are compared because user.dir may be spelled differently from the
        // project folder's path.
        assertEquals(configuration.getProjectFolder().getCanonicalPath(),
                new File(properties.getProperty("user.dir")).getCanonicalPath());
        // The heap cap depends on the architecture: -Xmx768M on 32-bit, -Xmx1G otherwise.
        assertTrue(properties.getProperty("jvm.args").contains(
                Util.getArchitecture().equals("32") ? "-Xmx768M" : "-Xmx1G"));
        assertFalse(Loader.INSTANCE.isDisplayable());
        assertEquals(Collections.singletonList("/launcher.jar"), site.requested);
    }

    @Test
    @Order(2)
    void relaunchesStarterAsVerified() throws Exception {
        // A new Site points project.web at its own fresh port.
        new Site().files.put("/starter.jar", jar());
        started.delete();

        // Runs on the test thread, since the first test shut the executor down.
        new DownloadFile(configuration, STARTER, "/starter.jar").run();

        // The relaunched starter must carry the flag that Loader reads into relaunch.
        assertEquals("true", started().getProperty("SLauncher.verified"));
    }

    Properties started() throws Exception {
        // Polls for up to 300 × 100 ms = 30 s. Started renames its temp file into place, so
        // existence means the file is complete; if it never appears, FileInputStream throws.
        for(int i = 0; i < 300 && !started.exists(); i++) {
            Thread.sleep(100L);
        }

        final Properties properties = new Properties();

        try(final InputStream inputStream = new FileInputStream(started)) {
            properties.load(inputStream);
        }

        return properties;
    }

    /**
     * Builds an in-memory jar with no entries besides the manifest; Class-Path is the URL of the
     * test classes, where the child JVM finds Started.
     */
    static byte[] jar() throws IOException {
        final Manifest manifest = new Manifest();
        final Attributes attributes = manifest.getMainAttributes();
        attributes.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        attributes.put(Attributes.Name.MAIN_CLASS, Started.class.getName());
        attributes.put(Attributes.Name.CLASS_PATH,
                Started.class.getProtectionDomain().getCodeSource().getLocation().toString());

        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing finishes the archive; the manifest is already written as its first entry.
        new JarOutputStream(bytes, manifest).close();
        return bytes.toByteArray();
    }

}
