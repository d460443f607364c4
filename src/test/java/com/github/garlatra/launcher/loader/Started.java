package com.github.garlatra.launcher.loader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.util.Properties;

/**
 * Main class of the jars that LaunchTest serves: saves its system properties and JVM arguments
 * into started.properties in its working folder.
 */
public final class Started {

    public static void main(final String[] args) throws IOException {
        final Properties properties = System.getProperties();
        properties.setProperty("jvm.args", ManagementFactory.getRuntimeMXBean().getInputArguments().toString());

        try(final OutputStream outputStream = new FileOutputStream("started.tmp")) {
            properties.store(outputStream, null);
        }

        new File("started.tmp").renameTo(new File("started.properties"));
    }

}
