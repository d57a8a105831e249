/*
 * Serves test files and JSON over HTTP on the loopback address. Tests change its public fields
 * between requests to change the answers, and a latch can hold file answers back.
 */
package com.zalnorio;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A server on localhost for the tests: /files/NAME answers the content set, or SIZE bytes (query
 * "size", 1000 by default), once the gate is open; /json and the banner parameters answer the
 * JSON set; any other path answers 404.
 */
public class FileServer implements HttpHandler {

    private final HttpServer server;
    /**
     * A count of 0 lets files through at once; a test can set a latch of 1 and count it down to
     * release the waiting requests.
     */
    public volatile CountDownLatch gate = new CountDownLatch(0);
    public volatile String json = "{}";
    public volatile byte[] content;

    public FileServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this);
        server.start();
    }

    public String url(String path) {
        // Reads the port from the bound address, which also covers a port of 0 chosen by the
        // system.
        return "http://localhost:" + server.getAddress().getPort() + path;
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        byte[] body;
        if (path.startsWith("/files/")) {
            try {
                // The result of the wait is ignored, so after 10 seconds the file is sent even
                // with the gate shut.
                gate.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IOException(e);
            }
            // Example: with no content set, the query size=250 gives 250 zero bytes.
            body = content != null ? content
                    : new byte[query != null && query.startsWith("size=") ? Integer.parseInt(query.substring(5)) : 1000];
        } else if (path.startsWith("/dpb/banner_params") || path.equals("/json")) {
            body = json.getBytes("UTF-8");
        } else {
            // A length of -1 sends the 404 with no body.
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
