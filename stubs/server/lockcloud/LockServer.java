package lockcloud;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the lock cloud server the app calls over HTTP: a small in-memory server on
 * 127.0.0.1 (JDK HttpServer, a free port), started in-process by the tests and the start example.
 * It keeps users, their tokens and what the app sends, and answers every call in the server's
 * envelope {"resultCode":0,"resultMsg":…,"resultData":…}; a refusal has resultCode 1 and its
 * message. The user is found from the "token" header. Each area of the app has its own routes
 * class, registered in the constructor; no reply is canned, each is built from what the app sent
 * before.
 */
public class LockServer {

    /** One endpoint: answers with the resultData, or throws Refusal. */
    public interface Route {
        Object handle(Call call) throws Refusal;
    }

    /** The server's refusal, sent as resultCode 1 with this message. */
    public static class Refusal extends Exception {
        public Refusal(String message) {
            super(message);
        }
    }

    /** A request: its path (without the host), its parameters, and who sent it. */
    public class Call {
        public final String path;
        public final Map<String, String> params;
        public final String method;
        private final String token;

        Call(String path, String method, Map<String, String> params, String token) {
            this.path = path;
            this.method = method;
            this.params = params;
            this.token = token;
        }

        /** A parameter, "" when absent. */
        public String param(String name) {
            String value = params.get(name);
            return value == null ? "" : value;
        }

        /** The user whose token came with the call. */
        public JSONObject user() throws Refusal {
            String userId = tokens.get(token);
            if (userId == null) {
                throw new Refusal("登录已失效，请重新登录");
            }
            return users.get(userId);
        }

        /** The part of the path after the route's prefix, split at "/". */
        public String[] rest(String prefix) {
            return path.substring(prefix.length()).split("/");
        }
    }

    public final Map<String, JSONObject> users = new LinkedHashMap<>();
    public final Map<String, String> tokens = new HashMap<>();
    public final Map<String, JSONObject> locks = new LinkedHashMap<>();
    public final List<JSONObject> keys = new ArrayList<>();
    public final List<JSONObject> feedback = new ArrayList<>();
    /** Keyboard-password keys per lock id. */
    public final Map<String, List<JSONObject>> passwordKeys = new HashMap<>();
    /** Messages to users, oldest first. */
    public final List<JSONObject> news = new ArrayList<>();
    /** Gateways by id (id, name, sn, the owner's userId); a gateway lock's lock names its gatewayId. */
    public final Map<String, JSONObject> gateways = new LinkedHashMap<>();
    public final List<JSONObject> fingerprints = new ArrayList<>();
    /** The last SMS code sent to each mobile. */
    public final Map<String, String> smsCodes = new HashMap<>();
    /** Lock openings: lockId, userId, lockType (how it was opened, "1" by the app) and unlockTime. */
    public final List<JSONObject> records = new ArrayList<>();
    /** The newest app version on offer ("versionOrder", "url"); none until one is given. */
    public final JSONObject appVersion = new JSONObject(true);

    private final Map<String, Route> routes = new HashMap<>();
    private HttpServer server;
    private int nextId = 1;

    public LockServer() {
        new UserRoutes(this);
        new PasswordRoutes(this);
        new NewsRoutes(this);
        new GatewayRoutes(this);
        new FingerRoutes(this);
        new LoginRoutes(this);
        new HomeRoutes(this);
        new KeyRoutes(this);
    }

    /** Serves path (such as "userInfo/login"); a path ending in "/" serves everything under it. */
    public void route(String path, Route route) {
        routes.put(path, route);
    }

    public synchronized String newId() {
        return String.valueOf(nextId++);
    }

    /** Starts on a free port of 127.0.0.1 and points the app at it; returns the base URL. */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::serve);
        server.start();
        String base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("smartlock.server", base);
        return base;
    }

    /** Stops serving; the app stays pointed at this address, so no request leaves 127.0.0.1. */
    public void stop() {
        if (server != null) {
            server.stop(0);
        }
    }

    // ---- users ----

    /** The user with this mobile, created on first use. */
    public synchronized JSONObject user(String mobile) {
        for (JSONObject user : users.values()) {
            if (mobile.equals(user.getString("mobile"))) {
                return user;
            }
        }
        JSONObject user = new JSONObject(true);
        user.put("userId", newId());
        user.put("mobile", mobile);
        user.put("userName", mobile.substring(mobile.length() - 4));
        user.put("userImage", "");
        user.put("isAutomaticLock", "0");
        user.put("isOpenGesturePassword", "0");
        user.put("gesturePassword", "");
        users.put(user.getString("userId"), user);
        return user;
    }

    /** Gives the user a fresh token, as a login does. */
    public synchronized String login(JSONObject user) {
        String token = java.util.UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, user.getString("userId"));
        user.put("token", token);
        return token;
    }

    /** A new unread message to the user, created now. */
    public synchronized JSONObject addNews(JSONObject user, String content) {
        JSONObject item = new JSONObject(true);
        item.put("newsId", newId());
        item.put("userId", user.getString("userId"));
        item.put("content", content);
        item.put("gmtCreated", String.valueOf(System.currentTimeMillis()));
        item.put("isRead", "0");
        news.add(item);
        return item;
    }

    // ---- locks and keys ----

    /** A new lock with the user as its admin (userLockId "0"); returns the admin's key. */
    public synchronized JSONObject addLock(JSONObject admin, String lockType, String lockNumber, String lockName) {
        JSONObject lock = new JSONObject(true);
        lock.put("lockId", newId());
        lock.put("lockName", lockName);
        lock.put("lockNumber", lockNumber);
        lock.put("lockType", lockType);
        lock.put("lockEnergy", "100");
        lock.put("lockVersion", "1.0");
        lock.put("needUpgrade", "1");
        lock.put("adminId", admin.getString("userId"));
        locks.put(lock.getString("lockId"), lock);
        return addKey(lock, admin, "0", "1", "1", "", "");
    }

    /** A key on the lock for the user. */
    public synchronized JSONObject addKey(JSONObject lock, JSONObject user, String userLockId, String roleType,
                                          String keyType, String startTime, String endTime) {
        JSONObject key = new JSONObject(true);
        key.put("keyId", newId());
        key.put("lockId", lock.getString("lockId"));
        key.put("userId", user.getString("userId"));
        key.put("userLockId", userLockId);
        key.put("roleType", roleType);
        key.put("keyType", keyType);
        key.put("keyStatus", "1");
        key.put("startTime", startTime);
        key.put("endTime", endTime);
        key.put("sendType", "1");
        key.put("isOpenKeySend", "1");
        keys.add(key);
        return key;
    }

    /** The user's key on the lock, or null. */
    public synchronized JSONObject keyOf(JSONObject lock, JSONObject user) {
        for (JSONObject key : keys) {
            if (key.getString("lockId").equals(lock.getString("lockId")) && key.getString("userId").equals(user.getString("userId"))) {
                return key;
            }
        }
        return null;
    }

    /**
     * A list as the app's screens read it, {"dataList":[…],"totalNum":N}: the call's page
     * (pageIndex from 1, pageSize) of the rows, or all of them when the call names no page size.
     */
    public static JSONObject page(Call call, List<JSONObject> rows) {
        int from = 0;
        int to = rows.size();
        if (!call.param("pageSize").isEmpty()) {
            int size = Integer.parseInt(call.param("pageSize"));
            from = Math.min(rows.size(), (Integer.parseInt(call.param("pageIndex")) - 1) * size);
            to = Math.min(rows.size(), from + size);
        }
        JSONObject data = new JSONObject(true);
        data.put("dataList", new ArrayList<>(rows.subList(from, to)));
        data.put("totalNum", rows.size());
        return data;
    }

    public synchronized JSONObject lock(String lockId) throws Refusal {
        JSONObject lock = locks.get(lockId);
        if (lock == null) {
            throw new Refusal("门锁不存在");
        }
        return lock;
    }

    /** A key as the app reads it (KeyModel): the key's fields with its lock's and holder's. */
    public synchronized JSONObject keyModel(JSONObject key) {
        JSONObject lock = locks.get(key.getString("lockId"));
        JSONObject holder = users.get(key.getString("userId"));
        JSONObject admin = users.get(lock.getString("adminId"));
        JSONObject model = new JSONObject(true);
        model.putAll(lock);
        model.putAll(key);
        model.put("userName", holder.getString("userName"));
        model.put("userImage", holder.getString("userImage"));
        model.put("userMobile", holder.getString("mobile"));
        model.put("adminName", admin.getString("userName"));
        model.put("adminPhone", admin.getString("mobile"));
        model.put("keybordKeyVo", PasswordRoutes.holderKey(this, key));
        return model;
    }

    // ---- HTTP ----

    private void serve(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceFirst("^/(api/)?", "");
        Map<String, String> params = new LinkedHashMap<>();
        decode(exchange.getRequestURI().getRawQuery(), params);
        decode(read(exchange.getRequestBody()), params);
        JSONObject reply = new JSONObject(true);
        synchronized (this) {
            Route route = routes.get(path);
            String prefix = path;
            while (route == null && prefix.contains("/")) {
                prefix = prefix.substring(0, prefix.lastIndexOf('/', prefix.length() - 2) + 1);
                route = prefix.isEmpty() ? null : routes.get(prefix);
            }
            try {
                if (route == null) {
                    exchange.sendResponseHeaders(404, -1);
                    exchange.close();
                    return;
                }
                Object data = route.handle(new Call(path, exchange.getRequestMethod(), params,
                        exchange.getRequestHeaders().getFirst("token")));
                reply.put("resultCode", 0);
                reply.put("resultMsg", "成功");
                reply.put("resultData", data == null ? "" : data);
            } catch (Refusal refusal) {
                reply.put("resultCode", 1);
                reply.put("resultMsg", refusal.getMessage());
                reply.put("resultData", "");
            }
        }
        byte[] body = JSON.toJSONString(reply).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return bytes.toString("UTF-8");
    }

    private static void decode(String form, Map<String, String> into) throws UnsupportedEncodingException {
        if (form == null || form.isEmpty()) {
            return;
        }
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8");
            into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }
}
