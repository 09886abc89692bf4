package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * One request to the sign-in stand-ins (LoginServer, BindingServer) and its answer: the query, form
 * and cookies read from the request; status, headers and body written back.
 */
final class Exchange {
    final HttpExchange http;
    final String method;
    final String path;
    final Map<String, String> query;
    final String body;
    final Map<String, String> cookies = new HashMap<>();

    interface Handler {
        void handle(Exchange exchange) throws Exception;
    }

    /** Starts an HTTP server on a free loopback port that hands each request to the handler, one at a time. */
    static HttpServer serve(Object lock, Handler handler) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", http -> {
            Exchange exchange = new Exchange(http);
            try {
                synchronized (lock) {
                    handler.handle(exchange);
                }
            } catch (Exception e) {
                exchange.send(500, "text/plain", String.valueOf(e));
            }
        });
        server.start();
        return server;
    }

    Exchange(HttpExchange http) throws IOException {
        this.http = http;
        method = http.getRequestMethod();
        path = http.getRequestURI().getPath();
        String rawQuery = http.getRequestURI().getRawQuery();
        query = rawQuery == null ? new HashMap<>() : SignatureServer.form(rawQuery);
        body = new String(http.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String header : http.getRequestHeaders().getOrDefault("Cookie", java.util.List.of())) {
            for (String pair : header.split(";")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
                }
            }
        }
    }

    Map<String, String> form() {
        return SignatureServer.form(body);
    }

    String header(String name) {
        return http.getRequestHeaders().getFirst(name);
    }

    Exchange header(String name, String value) {
        http.getResponseHeaders().add(name, value);
        return this;
    }

    void send(int status, String contentType, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        http.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        http.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = http.getResponseBody()) {
            out.write(bytes);
        }
    }

    void json(int status, Object json) throws IOException {
        send(status, "application/json", json.toString());
    }

    void redirect(String location) throws IOException {
        header("Location", location).send(302, "text/plain", "");
    }

    static String encode(String value) {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
