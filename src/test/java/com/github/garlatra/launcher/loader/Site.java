package com.github.garlatra.launcher.loader;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The update site of a test: serves the files put into it on a free port of localhost, answers
 * 404 for any other path, remembers the paths asked for, and is the loader's web address.
 */
final class Site {

    final Map<String, byte[]> files = new HashMap<>();
    final List<String> requested = new CopyOnWriteArrayList<>();

    Site() throws IOException {
        final HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            requested.add(path);
            final byte[] body = files.get(path);
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);

            try(final OutputStream outputStream = exchange.getResponseBody()) {
                if(body != null) {
                    outputStream.write(body);
                }
            }
        });
        server.start();
        Loader.INSTANCE.configuration.project.web = "http://localhost:" + server.getAddress().getPort();
    }

}
