package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the push backend that the push plugin's RestClient calls (the real service can't be
 * had). A JDK HTTP server on a free localhost port; participants and their topics live in memory.
 * Every call must carry the header X_APP_API_KEY with the key the server was started with (else 401).
 * Under {url}api/v1/projects/{projectKey}/participants/:
 * POST  {firebaseId, firebaseInstanceId}                 creates a participant, answers 201 {participantId, ...}
 * PATCH {pid} {firebaseId}                               sets the participant's token
 * PATCH {pid} {topics:[{topicName}]}                     subscribes the topics; with ?unsubscribe=true unsubscribes them
 * PATCH {pid}?unsubscribe=true&amp;unsubscribeQuery=q {}     unsubscribes the topics matching q ('*' matches any text)
 * DELETE {pid}[?deleteFirebaseInstance=true]             deletes the participant, 204
 * An unknown participant is answered 404. Start: java standin.PushServer apiKey [port].
 */
public final class PushServer {
    private static final Pattern PATH = Pattern.compile("/api/v1/projects/([^/]+)/participants/([^/]*)");

    /** A participant as the backend keeps it. */
    public static final class Participant {
        public final String projectKey;
        public final String firebaseInstanceId;
        public String firebaseId;
        public final Set<String> topics = new LinkedHashSet<>();

        Participant(String projectKey, String firebaseId, String firebaseInstanceId) {
            this.projectKey = projectKey;
            this.firebaseId = firebaseId;
            this.firebaseInstanceId = firebaseInstanceId;
        }
    }

    private final String apiKey;
    private final int port;
    private final Map<String, Participant> participants = new LinkedHashMap<>();
    private HttpServer server;

    public PushServer(String apiKey) {
        this(apiKey, 0);
    }

    public PushServer(String apiKey, int port) {
        this.apiKey = apiKey;
        this.port = port;
    }

    public PushServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The base URL to hand to the plugin's setServerUrl. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The participant with this id, or null. */
    public synchronized Participant participant(String participantId) {
        return participants.get(participantId);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status;
        String body = "";
        try {
            Matcher path = PATH.matcher(exchange.getRequestURI().getPath());
            if (!apiKey.equals(exchange.getRequestHeaders().getFirst("X_APP_API_KEY"))) {
                status = 401;
            } else if (!path.matches()) {
                status = 404;
            } else {
                Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
                String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
                JSONObject request = new JSONObject(text.isEmpty() ? "{}" : text);
                synchronized (this) {
                    Reply reply = answer(exchange.getRequestMethod(), path.group(1), path.group(2), query, request);
                    status = reply.status;
                    body = reply.body == null ? "" : reply.body.toString();
                }
            }
        } catch (JSONException e) {
            status = 400;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private record Reply(int status, JSONObject body) {}

    private Reply answer(String method, String projectKey, String participantId, Map<String, String> query, JSONObject request) throws JSONException {
        if (method.equals("POST") && participantId.isEmpty()) {
            String id = UUID.randomUUID().toString();
            participants.put(id, new Participant(projectKey, request.optString("firebaseId", null), request.optString("firebaseInstanceId", null)));
            return new Reply(201, json(id));
        }
        Participant participant = participants.get(participantId);
        if (participant == null || !participant.projectKey.equals(projectKey)) {
            return new Reply(404, null);
        }
        if (method.equals("DELETE")) {
            participants.remove(participantId);
            return new Reply(204, null);
        }
        if (!method.equals("PATCH")) {
            return new Reply(405, null);
        }
        boolean unsubscribe = "true".equals(query.get("unsubscribe"));
        if (request.has("firebaseId")) {
            participant.firebaseId = request.getString("firebaseId");
        }
        JSONArray topics = request.optJSONArray("topics");
        for (int i = 0; topics != null && i < topics.length(); i++) {
            String name = topics.getJSONObject(i).getString("topicName");
            if (unsubscribe) {
                participant.topics.remove(name);
            } else {
                participant.topics.add(name);
            }
        }
        String topicQuery = query.get("unsubscribeQuery");
        if (unsubscribe && topicQuery != null) {
            Pattern matching = Pattern.compile(("\\Q" + topicQuery + "\\E").replace("*", "\\E.*\\Q"));
            participant.topics.removeIf(name -> matching.matcher(name).matches());
        }
        return new Reply(200, json(participantId));
    }

    private JSONObject json(String participantId) throws JSONException {
        Participant participant = participants.get(participantId);
        return new JSONObject().put("participantId", participantId).put("firebaseId", participant.firebaseId)
                .put("firebaseInstanceId", participant.firebaseInstanceId).put("topics", new JSONArray(participant.topics));
    }

    private static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new HashMap<>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                query.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return query;
    }

    public static void main(String[] args) throws IOException {
        PushServer server = new PushServer(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 0).start();
        System.out.println("push backend stand-in at " + server.url());
    }
}
