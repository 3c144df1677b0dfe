// Shared plumbing of the stand-ins for the outside servers (back office, M-Pesa billing, KRA eTIMS):
// a JDK HttpServer on localhost plus JSON, form and bearer-token helpers.
package com.torrovio.stubs;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * A small HTTP server on localhost; port 0 takes a free port.
 */
public abstract class StubServer {

    protected static final ObjectMapper JSON = new ObjectMapper();

    protected final HttpServer server;

    protected StubServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
    }

    /** A request handler that may throw; a throw answers 500 with the message. */
    protected interface Handler {
        void handle(HttpExchange ex) throws Exception;
    }

    protected void route(String path, Handler h) {
        server.createContext(path, ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                send(ex, 500, obj().put("success", false).put("message", String.valueOf(e)));
            } finally {
                ex.close();
            }
        });
    }

    /** Starts serving; called by subclasses once their routes are in place. */
    protected void begin() {
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    /** http://localhost:PORT without a trailing slash. */
    public String hostUrl() {
        return "http://localhost:" + port();
    }

    /** The address the program is pointed at. */
    public abstract String baseUrl();

    protected static byte[] body(HttpExchange ex) throws IOException {
        return ex.getRequestBody().readAllBytes();
    }

    protected static JsonNode readJson(HttpExchange ex) throws IOException {
        byte[] b = body(ex);
        return b.length == 0 ? JSON.createObjectNode() : JSON.readTree(b);
    }

    /** Fields of a query string or an x-www-form-urlencoded body. */
    protected static Map<String, String> form(String s) {
        Map<String, String> m = new HashMap<>();
        if (s == null || s.isEmpty()) {
            return m;
        }
        for (String pair : s.split("&")) {
            int i = pair.indexOf('=');
            String k = i < 0 ? pair : pair.substring(0, i);
            String v = i < 0 ? "" : pair.substring(i + 1);
            m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
        return m;
    }

    /** The bearer token of the request, or null. */
    protected static String bearer(HttpExchange ex) {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        return h != null && h.startsWith("Bearer ") ? h.substring(7).trim() : null;
    }

    protected static ObjectNode obj() {
        return JSON.createObjectNode();
    }

    protected static void send(HttpExchange ex, int status, JsonNode body) throws IOException {
        send(ex, status, "application/json", JSON.writeValueAsBytes(body));
    }

    protected static void send(HttpExchange ex, int status, String type, byte[] bytes) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }
}
