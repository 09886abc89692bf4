/*
 * Replaces the JVM's handling of http: URLs with a connection that buffers the request body in
 * memory and sends the whole request through one shared java.net.http client. The first time
 * response data is needed, the request is built, sent and cached, and every later read comes from
 * that cache. So a caller must write the whole body before its first call to getResponseCode, the
 * header methods or either stream; bytes written after that are never sent.
 */
package at.gv.oe.app.testing;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.List;
import java.util.Map;

/**
 * Under Robolectric http: URLs open the JVM's HttpURLConnection, which refuses PATCH ("Invalid HTTP
 * method"), while Android's accepts it. install() routes http: connections through java.net.http,
 * which sends any method, so plugins' PATCH calls (Volley's HurlStack) reach the stand-in servers.
 */
public final class JvmHttp {
    /**
     * A single client is shared by all connections and pinned to HTTP/1.1, so requests go out in
     * the same protocol as the JDK connection's.
     */
    private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

    private JvmHttp() {}

    public static void install() {
        try {
            // Returning null for any protocol other than "http" makes URL fall back to its
            // built-in handler, so https: and file: keep their usual connections.
            URL.setURLStreamHandlerFactory(protocol -> !"http".equals(protocol) ? null : new URLStreamHandler() {
                @Override
                protected URLConnection openConnection(URL url) {
                    return new Connection(url);
                }

                @Override
                protected URLConnection openConnection(URL url, Proxy proxy) {
                    // The proxy argument is ignored, which is why usingProxy reports false.
                    return new Connection(url);
                }
            });
        } catch (Error alreadyInstalled) {
            // the factory can be set once per JVM; an earlier test set it
        }
    }

    private static final class Connection extends HttpURLConnection {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private HttpResponse<byte[]> response;

        Connection(URL url) {
            super(url);
        }

        /**
         * The parent's check, which throws ProtocolException for methods outside its fixed list,
         * is skipped; any string is stored and passed to the request builder as it is.
         */
        @Override public void setRequestMethod(String method) { this.method = method; }
        /**
         * Nothing is opened here; the request is sent lazily by response().
         */
        @Override public void connect() {}
        @Override public void disconnect() {}
        @Override public boolean usingProxy() { return false; }
        /**
         * Returned whether or not doOutput was set; the bytes pile up until response() publishes
         * them as the body.
         */
        @Override public OutputStream getOutputStream() { return body; }
        @Override public int getResponseCode() throws IOException { return response().statusCode(); }

        @Override
        public Map<String, List<String>> getHeaderFields() {
            try {
                return response().headers().map();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public String getHeaderField(String name) {
            // The match is case-insensitive and returns the first value of the first matching key,
            // so a repeated header yields only one value. A null name returns null.
            return name == null ? null : getHeaderFields().entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase(name))
                    .map(e -> e.getValue().get(0)).findFirst().orElse(null);
        }

        @Override
        public InputStream getInputStream() throws IOException {
            // Any status of 400 or more throws FileNotFoundException, as the JDK connection does;
            // a 404 body is read through getErrorStream instead.
            if (getResponseCode() >= 400) throw new FileNotFoundException(url.toString());
            return new ByteArrayInputStream(response().body());
        }

        @Override
        public InputStream getErrorStream() {
            try {
                // Below 400 the answer is null; a send failure is also turned into null, because
                // this method cannot throw IOException.
                return getResponseCode() >= 400 ? new ByteArrayInputStream(response().body()) : null;
            } catch (IOException e) {
                return null;
            }
        }

        private HttpResponse<byte[]> response() throws IOException {
            // Only the first call sends; the cached response makes later calls side-effect free.
            if (response == null) {
                // An empty buffer still publishes zero bytes, so a GET goes out with an empty
                // body.
                HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url.toString()))
                        .method(method, HttpRequest.BodyPublishers.ofByteArray(body.toByteArray()));
                // Each value of a request property becomes its own header line.
                getRequestProperties().forEach((name, values) -> values.forEach(value -> request.header(name, value)));
                try {
                    response = CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofByteArray());
                } catch (InterruptedException e) {
                    // The interrupt flag is set again before the wait is reported as an
                    // InterruptedIOException, so callers expecting I/O errors can handle it.
                    Thread.currentThread().interrupt();
                    throw new InterruptedIOException();
                }
            }
            return response;
        }
    }
}
