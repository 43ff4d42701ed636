// Stand-in for the app's backend endpoint for installation snapshots, which tests can't reach.
// A loopback HTTP server (127.0.0.1, a free port) that takes POST {baseUrl}/installations/snapshot
// as InstallationSnapshotUploadWorker sends it: it wants Content-Encoding: gzip (400 otherwise),
// gunzips and parses the JSON body (400 if that fails), keeps every accepted body with its request
// headers, and answers with the status (and Retry-After seconds) the test set up, 200 by default.
package snapshotserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.GZIPInputStream;
import org.json.JSONException;
import org.json.JSONObject;

public final class SnapshotServer {
    public static final String PATH = "/installations/snapshot";

    /** One accepted request: its headers (names case-insensitive) and its gunzipped JSON body. */
    public static final class Received {
        public final Map<String, List<String>> headers;
        public final String rawBody;
        public final JSONObject body;

        Received(Map<String, List<String>> headers, String rawBody, JSONObject body) {
            this.headers = headers;
            this.rawBody = rawBody;
            this.body = body;
        }

        /** First value of a header, or null. */
        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null || values.isEmpty() ? null : values.get(0);
        }
    }

    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final AtomicInteger rejected = new AtomicInteger();
    private final Object responseLock = new Object();
    private int status = 200;
    private Integer retryAfterSeconds = null;
    private HttpServer server;

    public synchronized void start() throws IOException {
        if (server != null) return;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext(PATH, this::handle);
        server.start();
    }

    public synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        server = null;
    }

    /** "http://127.0.0.1:<port>"; the worker appends /installations/snapshot. */
    public synchronized String baseUrl() {
        if (server == null) throw new IllegalStateException("SnapshotServer not started");
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Status for every following accepted request; Retry-After is sent only when non-null. */
    public void respondWith(int status, Integer retryAfterSeconds) {
        synchronized (responseLock) {
            this.retryAfterSeconds = retryAfterSeconds;
            this.status = status;
        }
    }

    /** Accepted requests, oldest first (a copy). */
    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** Requests answered 400 or 405 (not gzip, unreadable body, not POST). */
    public int rejectedCount() {
        return rejected.get();
    }

    public void reset() {
        received.clear();
        rejected.set(0);
        respondWith(200, null);
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            if (!PATH.equals(exchange.getRequestURI().getPath())) {
                reply(exchange, 404, null);
                return;
            }
            if (!"POST".equals(exchange.getRequestMethod())) {
                rejected.incrementAndGet();
                reply(exchange, 405, null);
                return;
            }
            if (!"gzip".equalsIgnoreCase(String.valueOf(exchange.getRequestHeaders().getFirst("Content-Encoding")).trim())) {
                rejected.incrementAndGet();
                reply(exchange, 400, null);
                return;
            }
            String raw;
            JSONObject body;
            try (InputStream in = new GZIPInputStream(exchange.getRequestBody())) {
                raw = new String(readAll(in), StandardCharsets.UTF_8);
                body = new JSONObject(raw);
            } catch (IOException | JSONException e) {
                rejected.incrementAndGet();
                reply(exchange, 400, null);
                return;
            }
            Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> h : exchange.getRequestHeaders().entrySet()) {
                headers.put(h.getKey(), Collections.unmodifiableList(new ArrayList<>(h.getValue())));
            }
            Integer retryAfter;
            int code;
            synchronized (responseLock) {
                retryAfter = retryAfterSeconds;
                code = status;
            }
            received.add(new Received(Collections.unmodifiableMap(headers), raw, body));
            reply(exchange, code, retryAfter);
        } finally {
            exchange.close();
        }
    }

    private static void reply(HttpExchange exchange, int code, Integer retryAfter) throws IOException {
        if (retryAfter != null) {
            exchange.getResponseHeaders().set("Retry-After", String.valueOf(retryAfter));
        }
        exchange.sendResponseHeaders(code, -1);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
