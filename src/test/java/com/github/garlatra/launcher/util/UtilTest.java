/*
 * Tests Util's Java command choice from the shared configuration's Java folder, and its
 * architecture detection from the os.arch property.
 */
package com.github.garlatra.launcher.util;

import com.github.garlatra.launcher.configuration.JsonConfiguration;
import com.github.garlatra.launcher.loader.Loader;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.*;

class UtilTest {

    @Test
    void javaIsOnPathOrInJavaFolder() {
        final JsonConfiguration configuration = Loader.INSTANCE.configuration;

        configuration.setJavaFolder("java");
        // "java" and null both yield the bare java command; any other folder yields the quoted
        // path to bin\java.exe, with "%" kept literally.
        assertEquals("java", Util.getJavaFolder());

        configuration.setJavaFolder(null);
        assertEquals("java", Util.getJavaFolder());

        configuration.setJavaFolder("C:\\100%jre");
        assertEquals("\"C:\\100%jre\\bin\\java.exe\"", Util.getJavaFolder());
    }

    @Test
    void architectureFromOsArch() {
        final String osArch = System.getProperty("os.arch");

        try {
            // amd64 and armv8l map to "64"; armv7l and i686 map to "32".
            assertEquals("64", architecture("amd64"));
            assertEquals("64", architecture("armv8l"));
            assertEquals("32", architecture("armv7l"));
            assertEquals("32", architecture("i686"));
        } finally {
            // Restores os.arch and recomputes the cached value so later tests see the real
            // architecture.
            architecture(osArch);
        }
    }

    static String architecture(final String osArch) {
        System.setProperty("os.arch", osArch);
        // getArchitecture caches its result here, so it is cleared to force a fresh read of
        // os.arch.
        Util.ARCHITECTURE = null;
        return Util.getArchitecture();
    }

}
