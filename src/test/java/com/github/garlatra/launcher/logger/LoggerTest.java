/*
 * Checks that Logger.error writes to launcher.log in the work folder. The first line must hold the
 * timestamp, "[ERROR]" and the formatted message; the exception's toString and its stack frames
 * follow on the next lines.
 */
package com.github.garlatra.launcher.logger;

import com.github.garlatra.launcher.util.Util;

import org.junit.jupiter.api.Test;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;

import static org.junit.jupiter.api.Assertions.*;

class LoggerTest {

    @Test
    void writesDatedLinesAndStackTrace() throws Exception {
        Logger.error(new IOException("disk full"), "Unable to save %s.", "file");

        final List<String> lines = Files.readAllLines(new File(Util.getWorkFolder(), "launcher.log").toPath());
        // Expected shape: two-digit day and month, four-digit year, then hours, minutes and
        // seconds, then "[ERROR]" and the message with "%s" replaced by "file".
        assertTrue(lines.get(0).matches("\\d\\d\\.\\d\\d\\.\\d{4} \\d\\d:\\d\\d:\\d\\d \\[ERROR] Unable to save file\\."),
                lines.get(0));
        assertEquals("java.io.IOException: disk full", lines.get(1));
        assertTrue(lines.get(2).contains("at " + LoggerTest.class.getName()), lines.get(2));
    }

}
