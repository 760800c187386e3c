// A small stand-in for the dictionary download server, which can't be had: serves a folder's files on 127.0.0.1.
package com.fenlerel.msdict.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class DownloadServer {
    private static HttpServer server;

    public static void start(int port, final File root) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                File file = new File(root, ex.getRequestURI().getPath());
                if (!file.isFile()) {
                    ex.sendResponseHeaders(404, -1);
                } else {
                    boolean head = "HEAD".equals(ex.getRequestMethod());
                    ex.getResponseHeaders().set("Content-Length", "" + file.length());
                    ex.sendResponseHeaders(200, head ? -1 : file.length());
                    if (!head) {
                        Files.copy(file.toPath(), ex.getResponseBody());
                    }
                }
                ex.close();
            }
        });
        server.start();
    }

    public static void stop() {
        server.stop(0);
    }
}
