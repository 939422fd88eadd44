package com.bralelio.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.zip.GZIPOutputStream;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the hosted back end, which cannot be had here: a small in-memory REST/JSON server
 * on 127.0.0.1, written from what the client library sends and reads. It keeps users (create,
 * log-in by password or by a social token, list, load, save, delete) and app data collections
 * (list with filter, sort, skip and limit; create, load, save, delete; count; average per group).
 * Sign-in providers are not rebuilt: a social token stands for the provider's account.
 */
public class BackendStub {

    private final String appKey;
    private final String appSecret;
    private final HttpServer server;
    /** Collection name to entities by id; users are the collection "user". */
    private final Map<String, Map<String, JSONObject>> collections = new HashMap<String, Map<String, JSONObject>>();

    private static final class Reply {
        final int status;
        final Object body;

        Reply(int status, Object body) {
            this.status = status;
            this.body = body;
        }
    }

    public BackendStub(String appKey, String appSecret) throws IOException {
        this.appKey = appKey;
        this.appSecret = appSecret;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL the client's settings point at, "http://127.0.0.1:port". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            reply = route(exchange);
        } catch (JSONException | RuntimeException e) {
            reply = error(400, "bad request: " + e.getMessage());
        }
        byte[] data = reply.body == null ? new byte[0] : reply.body.toString().getBytes(StandardCharsets.UTF_8);
        String accept = exchange.getRequestHeaders().getFirst("Accept-Encoding");
        if (data.length > 0 && accept != null && accept.contains("gzip")) {
            ByteArrayOutputStream zipped = new ByteArrayOutputStream();
            try (GZIPOutputStream gzip = new GZIPOutputStream(zipped)) {
                gzip.write(data);
            }
            data = zipped.toByteArray();
            exchange.getResponseHeaders().set("Content-Encoding", "gzip");
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        boolean noBody = data.length == 0 || "HEAD".equals(exchange.getRequestMethod());
        exchange.sendResponseHeaders(reply.status, noBody ? -1 : data.length);
        if (!noBody) {
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(data);
            }
        }
        exchange.close();
    }

    private Reply route(HttpExchange exchange) throws IOException, JSONException {
        String method = "HEAD".equals(exchange.getRequestMethod()) ? "GET" : exchange.getRequestMethod();
        // "/appdata/K/coll/id" gives ["", "appdata", "K", "coll", "id"]; "/user/K/" gives ["", "user", "K", ""].
        String[] path = exchange.getRequestURI().getPath().split("/", -1);
        if (path.length < 3 || !appKey.equals(path[2])) {
            return error(404, "no such app or endpoint");
        }
        byte[] raw = exchange.getRequestBody().readAllBytes();
        JSONObject body = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        boolean users = "user".equals(path[1]);
        if (users && path.length == 4 && "login".equals(path[3]) && "POST".equals(method)) {
            return login(body);
        }
        String requester = requester(exchange.getRequestHeaders().getFirst("Authorization"));
        if (requester == null) {
            return error(401, "not authorized");
        }
        String collection;
        String id;
        if (users) {
            collection = "user";
            id = path.length > 3 ? path[3] : "";
        } else if ("appdata".equals(path[1]) && path.length > 3) {
            collection = path[3];
            id = path.length > 4 ? path[4] : "";
        } else {
            return error(404, "no such endpoint");
        }
        Map<String, JSONObject> entities = collection(collection);
        Map<String, String> params = params(exchange.getRequestURI().getRawQuery());
        if (id.isEmpty() && "GET".equals(method)) {
            return new Reply(200, new JSONArray(find(entities, params)));
        }
        if (id.isEmpty() && "POST".equals(method)) {
            return create(collection, body, requester);
        }
        if ("_count".equals(id)) {
            return new Reply(200, new JSONObject().put("count", find(entities, params).size()));
        }
        if ("_group".equals(id)) {
            return new Reply(200, average(find(entities, params), new JSONObject(params.get("groupBy"))));
        }
        JSONObject stored = entities.get(id);
        switch (method) {
            case "GET":
                return stored == null ? error(404, "entity not found: " + id) : new Reply(200, stored);
            case "PUT":
                if (users && taken(body.optString("username", null), id)) {
                    return error(409, "username taken: " + body.optString("username"));
                }
                body.put("_id", id);
                stamp(body, stored, requester, users);
                entities.put(id, body);
                return new Reply(stored == null ? 201 : 200, body);
            case "DELETE":
                return entities.remove(id) == null ? error(404, "entity not found: " + id) : new Reply(204, null);
            default:
                return error(405, "method not allowed");
        }
    }

    private Reply create(String collection, JSONObject body, String requester) throws JSONException {
        boolean users = "user".equals(collection);
        if (users && !body.has("username")) {
            body.put("username", UUID.randomUUID().toString());
            body.put("password", UUID.randomUUID().toString());
        }
        if (users && taken(body.getString("username"), null)) {
            return error(409, "username taken: " + body.getString("username"));
        }
        if (body.isNull("_id")) {
            body.put("_id", UUID.randomUUID().toString().replace("-", "").substring(0, 24));
        }
        stamp(body, null, users ? body.getString("_id") : requester, users);
        collection(collection).put(body.getString("_id"), body);
        return new Reply(201, body);
    }

    /** Sets the server's "_kmd" (times; a user's authtoken) and "_acl" on an entity being written. */
    private void stamp(JSONObject entity, JSONObject earlier, String creator, boolean user) throws JSONException {
        String now = String.format("%tFT%<tT.%<tLZ", System.currentTimeMillis());
        JSONObject kmd = new JSONObject().put("lmt", now).put("ect", now);
        JSONObject acl = new JSONObject().put("creator", creator);
        if (earlier != null) {
            kmd.put("ect", earlier.getJSONObject("_kmd").getString("ect"));
            kmd.put("authtoken", earlier.getJSONObject("_kmd").opt("authtoken"));
            acl = earlier.getJSONObject("_acl");
        } else if (user) {
            kmd.put("authtoken", UUID.randomUUID().toString());
        }
        entity.put("_kmd", kmd);
        entity.put("_acl", acl);
    }

    private Reply login(JSONObject body) throws JSONException {
        JSONObject social = body.optJSONObject("_socialIdentity");
        if (social != null) {
            String provider = social.keys().hasNext() ? social.keys().next() : "";
            String token = social.optJSONObject(provider) == null ? null : social.optJSONObject(provider).optString("access_token", null);
            if (token == null) {
                return error(401, "no access token");
            }
            for (JSONObject user : collection("user").values()) {
                JSONObject identity = user.optJSONObject("_socialIdentity");
                JSONObject account = identity == null ? null : identity.optJSONObject(provider);
                if (account != null && token.equals(account.optString("access_token"))) {
                    return new Reply(200, user);
                }
            }
            return error(404, "no user for this " + provider + " account");
        }
        for (JSONObject user : collection("user").values()) {
            if (user.optString("username").equals(body.optString("username"))
                    && user.optString("password").equals(body.optString("password"))) {
                user.getJSONObject("_kmd").put("authtoken", UUID.randomUUID().toString());
                return new Reply(200, user);
            }
        }
        return error(401, "wrong username or password");
    }

    /** The id of the user whose authtoken the header carries, the app key for the app's own key and secret, else null. */
    private String requester(String authorization) {
        if (authorization == null) {
            return null;
        }
        if (authorization.startsWith("Basic ")) {
            String pair = new String(Base64.getDecoder().decode(authorization.substring(6)), StandardCharsets.UTF_8);
            return pair.equals(appKey + ":" + appSecret) ? appKey : null;
        }
        for (JSONObject user : collection("user").values()) {
            JSONObject kmd = user.optJSONObject("_kmd");
            if (kmd != null && authorization.equals("Bralelio " + kmd.optString("authtoken"))) {
                return user.optString("_id");
            }
        }
        return null;
    }

    private boolean taken(String username, String exceptId) {
        for (JSONObject user : collection("user").values()) {
            if (username != null && username.equals(user.optString("username")) && !user.optString("_id").equals(exceptId)) {
                return true;
            }
        }
        return false;
    }

    private Map<String, JSONObject> collection(String name) {
        return collections.computeIfAbsent(name, n -> new LinkedHashMap<String, JSONObject>());
    }

    private static Map<String, String> params(String rawQuery) {
        Map<String, String> params = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                String[] kv = pair.split("=", 2);
                params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return params;
    }

    /** The entities matching the "query" parameter, ordered by "sort", then "skip" and "limit" applied. */
    private static List<JSONObject> find(Map<String, JSONObject> entities, Map<String, String> params) throws JSONException {
        JSONObject query = new JSONObject(params.getOrDefault("query", "{}"));
        List<JSONObject> found = new ArrayList<JSONObject>();
        for (JSONObject entity : entities.values()) {
            if (matches(entity, query)) {
                found.add(entity);
            }
        }
        if (params.containsKey("sort")) {
            JSONObject sort = new JSONObject(params.get("sort"));
            found.sort((a, b) -> {
                for (String field : (Iterable<String>) sort::keys) {
                    Integer order = compare(a.opt(field), b.opt(field));
                    int direction = sort.optInt(field, 1);
                    if (order != null && order != 0) {
                        return direction * order;
                    }
                }
                return 0;
            });
        }
        int skip = Math.min(found.size(), Integer.parseInt(params.getOrDefault("skip", "0")));
        int limit = Integer.parseInt(params.getOrDefault("limit", String.valueOf(found.size())));
        return found.subList(skip, Math.min(found.size(), skip + limit));
    }

    private static boolean matches(JSONObject entity, JSONObject query) throws JSONException {
        for (String field : (Iterable<String>) query::keys) {
            Object value = entity.opt(field);
            Object condition = query.get(field);
            if (!(condition instanceof JSONObject)) {
                if (!same(value, condition)) {
                    return false;
                }
                continue;
            }
            JSONObject operators = (JSONObject) condition;
            for (String operator : (Iterable<String>) operators::keys) {
                if (!holds(operator, value, operators.get(operator))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static boolean holds(String operator, Object value, Object operand) throws JSONException {
        Integer order = compare(value, operand);
        List<Object> items = list(operand);
        switch (operator) {
            case "$gt":
                return order != null && order > 0;
            case "$gte":
                return order != null && order >= 0;
            case "$lt":
                return order != null && order < 0;
            case "$lte":
                return order != null && order <= 0;
            case "$ne":
                return !same(value, operand);
            case "$in":
                return containsAny(items, value);
            case "$nin":
                return !containsAny(items, value);
            case "$all":
                return value instanceof JSONArray && items.stream().allMatch(item -> containsAny(list(value), item));
            case "$size":
                return value instanceof JSONArray && ((JSONArray) value).length() == ((Number) operand).intValue();
            default:
                throw new JSONException("operator not supported: " + operator);
        }
    }

    /** Whether value, or one of its items when it is an array, stands among items. */
    private static boolean containsAny(List<Object> items, Object value) {
        for (Object item : items) {
            for (Object v : list(value)) {
                if (same(v, item)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** An array's items, or a single value as a one-item list. */
    private static List<Object> list(Object value) {
        List<Object> items = new ArrayList<Object>();
        if (value instanceof JSONArray) {
            for (int i = 0; i < ((JSONArray) value).length(); i++) {
                items.add(((JSONArray) value).opt(i));
            }
        } else {
            items.add(value);
        }
        return items;
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        return a == null || a == JSONObject.NULL ? b == null || b == JSONObject.NULL : b != null && a.toString().equals(b.toString());
    }

    /** The order of two numbers or two strings; null for values that have none. */
    private static Integer compare(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
        }
        if (a instanceof String && b instanceof String) {
            return Integer.signum(((String) a).compareTo((String) b));
        }
        return null;
    }

    /** {"value of key": average of field, ...} over the entities that hold a number in field. */
    private static JSONObject average(List<JSONObject> entities, JSONObject groupBy) throws JSONException {
        String key = groupBy.getString("key");
        String field = groupBy.getString("field");
        Map<String, double[]> sums = new LinkedHashMap<String, double[]>();
        for (JSONObject entity : entities) {
            if (entity.opt(field) instanceof Number) {
                double[] sum = sums.computeIfAbsent(String.valueOf(entity.opt(key)), k -> new double[2]);
                sum[0] += ((Number) entity.opt(field)).doubleValue();
                sum[1]++;
            }
        }
        JSONObject averages = new JSONObject();
        for (Map.Entry<String, double[]> sum : sums.entrySet()) {
            averages.put(sum.getKey(), sum.getValue()[0] / sum.getValue()[1]);
        }
        return averages;
    }

    private static Reply error(int status, String message) {
        try {
            return new Reply(status, new JSONObject().put("error", message));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
