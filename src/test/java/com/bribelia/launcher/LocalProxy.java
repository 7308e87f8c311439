package com.bribelia.launcher;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;

/**
 * A server on this machine set as the JVM's http and https proxy, so the fixed hostnames the code
 * asks for reach it: plain http requests get its answers, https tunnels fail.
 */
final class LocalProxy implements AutoCloseable {
    private final HttpServer s;

    LocalProxy(HttpHandler h) throws IOException {
        s = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        s.createContext("/", h);
        s.start();
        via(String.valueOf(s.getAddress().getPort()));
    }

    /** Makes the server on this machine's port the JVM's http and https proxy; null, none. */
    static void via(String port) {
        for (String k : new String[]{"http", "https"}) {
            if (port == null) {
                System.clearProperty(k + ".proxyHost");
                System.clearProperty(k + ".proxyPort");
            } else {
                System.setProperty(k + ".proxyHost", "127.0.0.1");
                System.setProperty(k + ".proxyPort", port);
            }
        }
    }

    static void answer(com.sun.net.httpserver.HttpExchange x, int code, String body) throws IOException {
        byte[] b = body.getBytes("UTF-8");
        x.sendResponseHeaders(code, b.length > 0 ? b.length : -1);
        x.getResponseBody().write(b);
        x.close();
    }

    @Override public void close() {
        via(null);
        s.stop(0);
    }
}
