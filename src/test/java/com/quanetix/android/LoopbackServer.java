package com.quanetix.android;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/**
 * A plain HTTP server on loopback for the transport tests: /ok/... answers its body, /empty an
 * empty 200, /fail a 500, and a POST is echoed back.
 */
public class LoopbackServer implements AutoCloseable {

    private final HttpServer server;
    /**
     * Written on the server's handler thread and read by the test thread, hence volatile.
     */
    public volatile String lastBody;

    public LoopbackServer(byte[] okBody) throws IOException {
        // Port 0 lets the system pick a free loopback port; url() reads back the one chosen.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        // A context matches by prefix, so any path under /ok gets the same body.
        server.createContext("/ok", ex -> answer(ex, 200, okBody));
        server.createContext("/empty", ex -> answer(ex, 200, new byte[0]));
        server.createContext("/fail", ex -> answer(ex, 500, "no".getBytes(StandardCharsets.UTF_8)));
        server.createContext("/echo", ex -> {
            lastBody = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
            answer(ex, 200, ("OK " + lastBody).getBytes(StandardCharsets.UTF_8));
        });
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private static void answer(HttpExchange ex, int code, byte[] body) throws IOException {
        // A length of -1 declares no body, while 0 would select chunked encoding instead.
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toByteArray();
    }

    @Override
    public void close() {
        // Stops at once, without waiting for open exchanges to finish.
        server.stop(0);
    }
}
