// Stand-in for the platform server (the game platform's API, which can't be had here): a small
// HTTP server on 127.0.0.1 and a free port. It answers each path the SDK calls in the envelope
// {"result_code":0,"result_msg":"ok","value":{..}} with values computed from the request, keeps
// sessions (access tokens) in memory, and lets a test set what a path answers.
package com.brareno.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class PlatformServer {
    /** The result_code of a request whose access token is not a live session. */
    public static final int TOKEN_EXPIRED = 4011;
    /** The result_code of a guest token or an old id and password that belong to no member. */
    public static final int MEMBER_NOT_FOUND = 4041;

    private static final Set<String> SESSION_PATHS = Set.of("member/logout", "member/leave", "member/unlink",
            "push/register", "policy/publisher/check", "purchase/verify", "purchase/finish", "purchase/subscription");

    private HttpServer server;
    private final Map<String, Function<JsonObject, JsonObject>> routes = new ConcurrentHashMap<>();
    private final Map<String, JsonObject> failures = new ConcurrentHashMap<>();
    private final Map<String, Object[]> raw = new ConcurrentHashMap<>();
    /** access token -> member */
    private final Map<String, JsonObject> sessions = new ConcurrentHashMap<>();
    /** "provider:snsUserId" -> member ids that hold it */
    private final Map<String, JsonArray> links = new ConcurrentHashMap<>();
    /** identity -> member id, for an identity that a swap gave to an existing member */
    private final Map<String, String> members = new ConcurrentHashMap<>();
    /** old id -> password */
    private final Map<String, String> oldMembers = new ConcurrentHashMap<>();
    private final Map<String, JsonElement> policies = new ConcurrentHashMap<>();
    private volatile String[] topics = new String[0];
    /** Every request seen, as "METHOD path body". */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    public PlatformServer() {
        for (String path : new String[]{"member/login/guest", "member/login/global_guest", "member/login/firebase",
                "member/login/sns", "member/swap/guest", "member/swap/firebase"}) {
            routes.put(path, this::login);
        }
        routes.put("app/config", req -> new JsonObject());
        routes.put("member/conflict", req -> value("conflict_list",
                links.getOrDefault(str(req, "provider") + ":" + str(req, "sns_user_id"), new JsonArray())));
        routes.put("member/check_old", req -> {
            if (!str(req, "old_pwd").equals(oldMembers.get(str(req, "old_id")))) {
                throw new Refusal(MEMBER_NOT_FOUND, "no old member with this id and password");
            }
            return value("old_id", req.get("old_id"));
        });
        routes.put("member/unlink", req -> {
            JsonElement memberId = req.getAsJsonObject("member").get("member_id");
            links.forEach((identity, memberIds) -> {
                if (identity.endsWith(":" + str(req, "sns_uid"))) {
                    memberIds.remove(memberId);
                }
            });
            return value("sns_uid", req.get("sns_uid"));
        });
        routes.put("push/register", req -> {
            JsonArray list = new JsonArray();
            for (String topic : topics) {
                list.add(topic);
            }
            return value("subscription", list);
        });
        routes.put("push/open", req -> value("send_id", req.get("send_id")));
        routes.put("banner/inspection", req -> new JsonObject());
        routes.put("policy/advertise", req -> store("advertise", req));
        routes.put("policy/publisher", req -> store("publisher", req));
        routes.put("policy/publisher/check", req -> {
            JsonObject value = value("publisher", req.get("publisher"));
            JsonElement stored = policies.get("publisher");
            value.addProperty("approved", stored != null && stored.getAsJsonObject().get("approved").getAsBoolean());
            return value;
        });
        // purchase routes
        // Subscriptions verified, by "member_id:planId", for purchase/subscription.
        Map<String, JsonObject> subscriptions = new ConcurrentHashMap<>();
        routes.put("purchase/verify", req -> {
            // A GoogleIAPResult: accepted when purchaseData (the store's purchase JSON) holds the token verified.
            JsonElement data = JsonParser.parseString(str(req, "purchaseData"));
            JsonObject purchase = data.isJsonObject() ? data.getAsJsonObject() : new JsonObject();
            String token = str(req, "purchaseToken");
            boolean subs = "subs".equals(str(req, "useType"));
            long time = purchase.has("purchaseTime") ? purchase.get("purchaseTime").getAsLong() : 0;
            boolean accepted = !token.isEmpty() && token.equals(str(purchase, "purchaseToken"));
            JsonObject value = new JsonObject();
            value.addProperty("result", accepted);
            value.addProperty("orderId", str(purchase, "orderId"));
            value.addProperty("productId", str(purchase, "productId"));
            value.addProperty("productType", subs ? "subs" : "inapp");
            value.add("payId", req.get("payId"));
            value.add("userPayload", req.get("userPayload"));
            value.add("developerPayload", req.get("payload"));
            value.addProperty("purchaseToken", token);
            value.addProperty("googlePurchaseToken", token);
            value.addProperty("time", time);
            value.addProperty("isEffected", accepted);
            if (subs) {
                java.time.Instant start = java.time.Instant.ofEpochMilli(time);
                value.addProperty("subs_auto_renewing_yn", "Y");
                value.addProperty("subs_start_datetime", start.toString());
                value.addProperty("subs_expire_datetime", start.plus(java.time.Duration.ofDays(30)).toString());
                if (req.has("planId")) {
                    subscriptions.put(str(req.getAsJsonObject("member"), "member_id") + ":" + str(req, "planId"), value);
                }
            }
            return value;
        });
        routes.put("purchase/finish", req -> {
            JsonObject value = value("purchaseToken", req.get("purchaseToken"));
            value.add("signstatus", req.get("signstatus"));
            value.addProperty("finished", true);
            return value;
        });
        routes.put("purchase/subscription", req -> {
            JsonObject subscription = subscriptions.get(str(req.getAsJsonObject("member"), "member_id") + ":" + str(req, "subs_code"));
            JsonObject value = value("subs_code", req.get("subs_code"));
            value.addProperty("subscribed", subscription != null);
            if (subscription != null) {
                value.add("productId", subscription.get("productId"));
                value.add("subs_auto_renewing_yn", subscription.get("subs_auto_renewing_yn"));
                value.add("subs_expire_datetime", subscription.get("subs_expire_datetime"));
            }
            return value;
        });
    }

    /** Starts on a free port and returns the base URL to give the SDK as server_url. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Sets what a path answers as its value. */
    public void answer(String path, Function<JsonObject, JsonObject> valueOf) {
        failures.remove(path);
        routes.put(path, valueOf);
    }

    /** Makes the path answer this result_code from now on. */
    public void fail(String path, int resultCode, String resultMsg) {
        failures.put(path, envelope(resultCode, resultMsg));
    }

    /** Serves a plain HTTP answer (no envelope) at the path. */
    public void raw(String path, int status, String body) {
        raw(path, status, body.getBytes(StandardCharsets.UTF_8));
    }

    /** Serves these bytes (an image, say) as a plain HTTP answer at the path. */
    public void raw(String path, int status, byte[] body) {
        raw.put(path, new Object[]{status, body});
    }

    /** The topics push/register answers. */
    public void setTopics(String... topics) {
        this.topics = topics;
    }

    /** An old member that member/check_old accepts. */
    public void addOldMember(String id, String password) {
        oldMembers.put(id, password);
    }

    /** Ends every session, so the next call with a token meets the expired code. */
    public void expireSessions() {
        sessions.clear();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().substring(1);
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + body);
        Object[] plain = raw.get(path);
        if (plain != null) {
            reply(exchange, (Integer) plain[0], (byte[]) plain[1]);
            return;
        }
        String token = exchange.getRequestHeaders().getFirst("access_token");
        JsonObject envelope;
        if ((token != null || SESSION_PATHS.contains(path)) && (token == null || !sessions.containsKey(token))) {
            envelope = envelope(TOKEN_EXPIRED, "access token expired");
        } else if (failures.containsKey(path)) {
            envelope = failures.get(path);
        } else {
            JsonObject request = body.isEmpty() ? new JsonObject() : JsonParser.parseString(body).getAsJsonObject();
            if (token != null) {
                request.add("member", sessions.get(token));
            }
            Function<JsonObject, JsonObject> route = routes.get(path);
            JsonObject value;
            if (route != null) {
                try {
                    value = route.apply(request);
                } catch (Refusal refusal) {
                    reply(exchange, 200, envelope(refusal.resultCode, refusal.getMessage()).toString());
                    return;
                }
            } else {
                // any other path (the generic request) echoes what it was asked
                value = value("method", exchange.getRequestMethod());
                value.addProperty("path", path);
                value.addProperty("query", exchange.getRequestURI().getQuery());
                value.add("body", request);
            }
            if ("member/logout".equals(path) || "member/leave".equals(path)) {
                sessions.remove(token);
            }
            envelope = envelope(0, "ok");
            envelope.add("value", value);
        }
        reply(exchange, 200, envelope.toString());
    }

    private static void reply(HttpExchange exchange, int status, String body) throws IOException {
        reply(exchange, status, body.getBytes(StandardCharsets.UTF_8));
    }

    private static void reply(HttpExchange exchange, int status, byte[] bytes) throws IOException {
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** A member id follows from who logs in, so the same identity is the same member. */
    private JsonObject login(JsonObject req) {
        String identity = req.has("uid") ? "firebase:" + str(req, "uid")
                : req.has("pid") ? str(req, "provider") + ":" + str(req, "pid")
                : req.has("guest_token") ? "swap:" + str(req, "sns_token")
                : req.has("from_uid") ? "firebase:" + str(req, "to_uid")
                : "guest:" + str(req, "udid");
        if (req.has("guest_token")) {
            // the guest's member keeps its id under the SNS identity
            JsonObject guest = sessions.get(str(req, "guest_token"));
            if (guest == null) {
                throw new Refusal(MEMBER_NOT_FOUND, "unknown guest token");
            }
            members.put(identity, str(guest, "member_id"));
        }
        String memberId = members.getOrDefault(identity,
                UUID.nameUUIDFromBytes(identity.getBytes(StandardCharsets.UTF_8)).toString());
        if (req.has("pid")) {
            JsonArray linked = links.computeIfAbsent(identity, k -> new JsonArray());
            if (!linked.contains(new JsonPrimitive(memberId))) {
                linked.add(memberId);
            }
        }
        String token = UUID.randomUUID().toString();
        JsonObject member = value("member_id", memberId);
        sessions.put(token, member);
        JsonObject value = member.deepCopy();
        value.addProperty("access_token", token);
        return value;
    }

    private JsonObject store(String policy, JsonObject req) {
        req.remove("member");
        policies.put(policy, req);
        return req;
    }

    private static JsonObject envelope(int resultCode, String resultMsg) {
        JsonObject envelope = new JsonObject();
        envelope.addProperty("result_code", resultCode);
        envelope.addProperty("result_msg", resultMsg);
        return envelope;
    }

    /** A route's refusal: the request is answered with this result_code and no value. */
    private static class Refusal extends RuntimeException {
        final int resultCode;

        Refusal(int resultCode, String resultMsg) {
            super(resultMsg);
            this.resultCode = resultCode;
        }
    }

    private static String str(JsonObject req, String key) {
        return req.has(key) && !req.get(key).isJsonNull() ? req.get(key).getAsString() : "";
    }

    private static JsonObject value(String key, JsonElement element) {
        JsonObject value = new JsonObject();
        value.add(key, element);
        return value;
    }

    private static JsonObject value(String key, String text) {
        JsonObject value = new JsonObject();
        value.addProperty(key, text);
        return value;
    }
}
