/*
 * A plain stand-in for the game's servers: the Fuel API, the challenge API, the CDN, the dynamics
 * API and the analytics collector, each on its own free port of 127.0.0.1. The example and the
 * tests start it on this machine. It answers only from what it was sent and what its caller
 * seeded, never with fixed replies, and it records every request so that callers can check what
 * the library sent.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class GameServers implements AutoCloseable {
    private static final String JSON = "application/json; charset=utf-8";

    /** One server role: answers a request, or returns null for an unknown path (404). */
    private interface Role {
        Reply answer(String method, String[] at, Map<String, String> params) throws Exception;
    }

    private record Reply(int status, String type, byte[] body) {}

    private record Seen(String path, Map<String, String> params) {}

    private record Rule(String conditionKey, String conditionValue, String valueName, Object value) {}

    /** A failNext (status) or errorNext (errorCode) entry, consumed by the next matching requests. */
    private static final class Trouble {
        final String pathEnding;
        final int status;
        final String errorCode;
        int times;

        Trouble(String pathEnding, int times, int status, String errorCode) {
            this.pathEnding = pathEnding;
            this.times = times;
            this.status = status;
            this.errorCode = errorCode;
        }
    }

    private static final class User {
        final String id, type, createdAt, countryCode;
        final Set<String> givenTokens = new HashSet<>();
        String token, analyticsId, pushToken;

        User(String id, String type, String countryCode) {
            this.id = id;
            this.type = type;
            this.countryCode = countryCode;
            this.createdAt = Long.toString(System.currentTimeMillis() / 1000);
        }

        String newToken() {
            token = UUID.randomUUID().toString();
            givenTokens.add(token);
            return token;
        }
    }

    private final String gameId, gameSecret;
    private final ExecutorService executor = Executors.newFixedThreadPool(4, runnable -> {
        Thread thread = new Thread(runnable, "game-servers");
        thread.setDaemon(true);
        return thread;
    });
    private final List<HttpServer> servers = new ArrayList<>();
    private final String fuelUrl, challengeUrl, cdnUrl, dynamicsUrl, analyticsUrl;

    private final List<Seen> seen = new ArrayList<>();
    private final List<Trouble> troubles = new ArrayList<>();
    private final Map<String, User> usersByLogin = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private String country = "unknown";
    private final Map<String, Map<String, Integer>> challengeCounts = new HashMap<>();
    private final List<JSONObject> tournaments = new ArrayList<>();
    private final Map<String, JSONObject> dynamicData = new TreeMap<>();
    private final Map<String, byte[]> files = new HashMap<>();
    private final List<Rule> rules = new ArrayList<>();
    private final List<JSONObject> events = new ArrayList<>();

    private GameServers(String gameId, String gameSecret) throws IOException {
        this.gameId = gameId;
        this.gameSecret = gameSecret;
        try {
            fuelUrl = serve(this::fuel);
            challengeUrl = serve(this::challenge);
            cdnUrl = serve(this::cdn);
            dynamicsUrl = serve(this::dynamics);
            analyticsUrl = serve(this::analytics) + "/events";
        } catch (IOException e) {
            close();
            throw e;
        }
    }

    public static GameServers start(String gameId, String gameSecret) throws IOException {
        return new GameServers(gameId, gameSecret);
    }

    public String fuelApiUrl() { return fuelUrl; }
    public String challengeApiUrl() { return challengeUrl; }
    public String cdnApiUrl() { return cdnUrl; }
    public String dynamicsApiUrl() { return dynamicsUrl; }
    public String analyticsApiUrl() { return analyticsUrl; }
    public String onlineSdkUrl() { return cdnUrl + "/sdk/index.html"; }

    @Override
    public void close() {
        servers.forEach(server -> server.stop(0));
        servers.clear();
        executor.shutdownNow();
    }

    // ---- what callers seed and read -------------------------------------------------------

    public synchronized boolean isValidToken(String userId, String token) {
        User user = users.get(userId);
        return user != null && token != null && token.equals(user.token);
    }

    public synchronized void setCountry(String countryCode) { country = countryCode; }

    /** The ID of the user who logged in with that provider and social ID (deviceID for "harvest"), or null. */
    public synchronized String userId(String provider, String loginId) {
        User user = usersByLogin.get(provider + "/" + loginId);
        return user == null ? null : user.id;
    }

    public synchronized void expireToken(String userId) {
        User user = users.get(userId);
        if (user == null) throw new IllegalArgumentException("unknown user " + userId);
        user.token = null; // still a given token, so it can be renewed
    }

    public synchronized List<Map<String, String>> requests(String pathEnding) {
        List<Map<String, String>> matching = new ArrayList<>();
        for (Seen request : seen) if (endsWith(request.path, pathEnding)) matching.add(request.params);
        return matching;
    }

    public synchronized void failNext(String pathEnding, int times, int httpStatus) {
        if (times > 0) troubles.add(new Trouble(pathEnding, times, httpStatus, null));
    }

    public synchronized void errorNext(String pathEnding, String errorCode) {
        troubles.add(new Trouble(pathEnding, 1, 200, errorCode));
    }

    public synchronized void setChallengeCount(String userId, String tournamentId, int count) {
        challengeCounts.computeIfAbsent(userId, k -> new HashMap<>()).put(tournamentId, count);
    }

    public synchronized void addTournament(JSONObject tournament) {
        try {
            tournaments.add(new JSONObject(tournament.toString())); // a copy, unaffected by later changes
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    public synchronized void putDynamicData(String key, String dataType, Object dataValue) {
        dynamicData.put(key, obj("dataType", dataType, "dataValue", dataValue));
    }

    public synchronized String putFile(String name, byte[] bytes) {
        files.put(name, bytes.clone());
        return cdnUrl + "/files/" + name;
    }

    public synchronized void addUserValueRule(String conditionKey, String conditionValue, String valueName, Object value) {
        rules.add(new Rule(conditionKey, conditionValue, valueName, value));
    }

    public synchronized List<JSONObject> analyticsEvents() { return new ArrayList<>(events); }

    // ---- the roles ------------------------------------------------------------------------

    private Reply fuel(String method, String[] at, Map<String, String> p) throws JSONException {
        if (!method.equals("POST")) return null;
        if (is(at, "games")) return renewToken(p);
        if (is(at, "games", "*", "login")) return login(p);
        if (is(at, "games", "*", "users", "*", "devices")) return devices(at[3], p);
        if (is(at, "games", "*", "matches", "*", "submit_score")) return submitScore(at[3], p);
        return null;
    }

    private Reply challenge(String method, String[] at, Map<String, String> p) throws JSONException {
        return method.equals("POST") && is(at, "games", "*", "groups", "count") ? challengeCounts(p) : null;
    }

    private Reply cdn(String method, String[] at, Map<String, String> p) throws Exception {
        if (!method.equals("GET")) return null;
        if (is(at, "games", "*", "tournaments", "presence")) return ok(new JSONArray(tournaments));
        if (is(at, "games", "*", "dynamic_information")) return dynamicInformation(p.get("checksum"));
        if (is(at, "files", "*") && files.containsKey(at[1])) {
            String type = URLConnection.guessContentTypeFromName(at[1]);
            return new Reply(200, type != null ? type : "application/octet-stream", files.get(at[1]));
        }
        if (is(at, "sdk", "index.html")) {
            String page = "<!DOCTYPE html><html><head><title>Online SDK</title></head>"
                + "<body><p>Online SDK stand-in for game " + gameId + "</p></body></html>";
            return new Reply(200, "text/html; charset=utf-8", page.getBytes(UTF_8));
        }
        return null;
    }

    private Reply dynamics(String method, String[] at, Map<String, String> p) throws JSONException {
        if (!method.equals("POST") || !is(at, "games", "*", "users", "*", "dynamics")) return null;
        JSONObject body = new JSONObject(p.getOrDefault("body", ""));
        JSONObject conditions = body.optJSONObject("userConditions");
        JSONObject autos = body.optJSONObject("userConditionsAutos");
        JSONObject gameData = new JSONObject();
        for (Rule rule : rules) {
            Object posted = conditions != null && conditions.has(rule.conditionKey)
                ? conditions.opt(rule.conditionKey) : autos != null ? autos.opt(rule.conditionKey) : null;
            if (posted != null && String.valueOf(posted).equals(rule.conditionValue)) {
                gameData.put(rule.valueName, JSONObject.wrap(rule.value));
            }
        }
        int conditionCount = conditions == null ? 0 : conditions.length();
        return ok(obj("gameData", gameData, "fuelData", obj("userId", at[3], "conditionCount", conditionCount)));
    }

    private Reply analytics(String method, String[] at, Map<String, String> p) throws JSONException {
        if (!method.equals("POST") || !is(at, "events")) return null;
        JSONArray posted = new JSONObject(p.getOrDefault("body", "")).getJSONArray("events");
        for (int i = 0; i < posted.length(); i++) events.add(posted.getJSONObject(i));
        return ok();
    }

    // ---- Fuel API and challenge requests ---------------------------------------------------

    private Reply login(Map<String, String> p) throws JSONException {
        if (!gameSecret.equals(p.get("secret"))) return error("INVALID_SECRET");
        JSONObject login = new JSONObject(p.getOrDefault("login", ""));
        String provider = login.optString("provider");
        if (provider.isEmpty()) return error("INVALID_LOGIN");
        String key = provider.equals("harvest")
            ? "harvest/" + p.get("deviceID") : provider + "/" + login.optString("id", login.optString("email"));
        User user = usersByLogin.computeIfAbsent(key, k -> {
            User created = new User("user-" + (users.size() + 1), provider, country);
            created.analyticsId = UUID.randomUUID().toString();
            users.put(created.id, created);
            return created;
        });
        String analyticsId = p.get("analyticsID");
        if (analyticsId != null && !analyticsId.isEmpty()) user.analyticsId = analyticsId;
        JSONObject pushInfo = new JSONObject(p.getOrDefault("pushInfo", "{}"));
        if (pushInfo.has("pushToken")) user.pushToken = pushInfo.getString("pushToken");
        return ok(obj("playerToken", user.newToken(), "user", obj(
            "id", user.id, "userType", user.type, "analyticsId", user.analyticsId, "createdAt", user.createdAt,
            "countryCode", user.countryCode, "analyticsProperties", obj("provider", user.type))));
    }

    private Reply renewToken(Map<String, String> p) {
        User user = users.get(p.get("pid"));
        if (!gameId.equals(p.get("gid")) || !gameSecret.equals(p.get("secret"))
            || user == null || !user.givenTokens.contains(p.get("oldToken"))) {
            return error("INVALID_TOKEN_RENEWAL");
        }
        return ok(obj("token", user.newToken()));
    }

    private Reply devices(String userId, Map<String, String> p) {
        User user = authenticated(p);
        if (user == null) return error("INVALID_TOKEN");
        if (!user.id.equals(userId)) return error("INVALID_USER");
        user.pushToken = p.get("push_token"); // no push_token clears it
        return ok();
    }

    private Reply submitScore(String matchId, Map<String, String> p) {
        if (authenticated(p) == null) return error("INVALID_TOKEN");
        return ok(obj("matchID", matchId, "score", p.get("score")));
    }

    private Reply challengeCounts(Map<String, String> p) throws JSONException {
        User user = authenticated(p);
        if (user == null) return error("INVALID_TOKEN");
        Map<String, Integer> counts = challengeCounts.getOrDefault(user.id, Map.of());
        JSONArray groups = new JSONArray(p.getOrDefault("glist", "[]"));
        JSONArray result = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            String group = String.valueOf(groups.get(i));
            int count = group.equals("0")
                ? counts.values().stream().mapToInt(Integer::intValue).sum() : counts.getOrDefault(group, 0);
            result.put(obj("id", group, "count", count));
        }
        return ok(result);
    }

    private Reply dynamicInformation(String sentChecksum) throws NoSuchAlgorithmException {
        JSONObject data = new JSONObject(dynamicData); // sorted by key, so the same data hashes the same
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(data.toString().getBytes(UTF_8));
        String checksum = HexFormat.of().formatHex(digest, 0, 8);
        return ok(checksum.equals(sentChecksum) ? obj("checksum", checksum) : obj("checksum", checksum, "data", data));
    }

    /** The user an authenticated request's authuser/authtoken/authgame stand for, or null. */
    private User authenticated(Map<String, String> p) {
        User user = users.get(p.get("authuser"));
        boolean valid = user != null && gameId.equals(p.get("authgame"))
            && user.token != null && user.token.equals(p.get("authtoken"));
        return valid ? user : null;
    }

    // ---- HTTP plumbing --------------------------------------------------------------------

    private String serve(Role role) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        servers.add(server);
        server.createContext("/", exchange -> answer(exchange, role));
        server.setExecutor(executor);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private void answer(HttpExchange exchange, Role role) throws IOException {
        Reply reply;
        try {
            URI uri = exchange.getRequestURI();
            String path = uri.getPath();
            String body = new String(exchange.getRequestBody().readAllBytes(), UTF_8);
            String type = exchange.getRequestHeaders().getFirst("Content-Type");
            Map<String, String> params = decode(uri.getRawQuery());
            if (type != null && type.contains("json")) params.put("body", body);
            else params.putAll(decode(body));
            String[] at = path.substring(1).split("/");
            synchronized (this) {
                seen.add(new Seen(path, Collections.unmodifiableMap(params)));
                reply = trouble(path);
                if (reply == null && at.length > 2 && at[0].equals("games") && !at[1].equals(gameId)) {
                    reply = error("INVALID_GAME");
                }
                if (reply == null) reply = role.answer(exchange.getRequestMethod(), at, params);
            }
            if (reply == null) reply = new Reply(404, null, null);
        } catch (JSONException e) {
            reply = error("INVALID_REQUEST");
        } catch (Exception e) {
            reply = new Reply(500, "text/plain; charset=utf-8", e.toString().getBytes(UTF_8));
        }
        try (exchange) {
            if (reply.type != null) exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body == null ? -1 : reply.body.length);
            if (reply.body != null) exchange.getResponseBody().write(reply.body);
        }
    }

    private Reply trouble(String path) {
        for (Iterator<Trouble> it = troubles.iterator(); it.hasNext(); ) {
            Trouble trouble = it.next();
            if (!endsWith(path, trouble.pathEnding)) continue;
            if (--trouble.times <= 0) it.remove();
            return trouble.errorCode != null ? error(trouble.errorCode) : new Reply(trouble.status, null, null);
        }
        return null;
    }

    private static boolean endsWith(String path, String ending) {
        return path.endsWith(ending) || path.endsWith("/") && path.substring(0, path.length() - 1).endsWith(ending);
    }

    /** Whether the path segments match the pattern, "*" matching any one segment. */
    private static boolean is(String[] at, String... pattern) {
        if (at.length != pattern.length) return false;
        for (int i = 0; i < at.length; i++) if (!pattern[i].equals("*") && !pattern[i].equals(at[i])) return false;
        return true;
    }

    private static Map<String, String> decode(String form) {
        Map<String, String> params = new LinkedHashMap<>();
        if (form == null) return params;
        for (String pair : form.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, UTF_8), URLDecoder.decode(value, UTF_8));
        }
        return params;
    }

    private static JSONObject obj(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < keysAndValues.length; i += 2) {
                json.put((String) keysAndValues[i], JSONObject.wrap(keysAndValues[i + 1]));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return json;
    }

    private static Reply json(JSONObject json) { return new Reply(200, JSON, json.toString().getBytes(UTF_8)); }
    private static Reply ok() { return json(obj("success", true)); }
    private static Reply ok(Object result) { return json(obj("success", true, "result", result)); }
    private static Reply error(String errorCode) { return json(obj("success", false, "errorcode", errorCode)); }
}
