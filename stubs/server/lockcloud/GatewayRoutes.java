package lockcloud;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

/**
 * The lock-server stand-in's gateways and the locks added from the phone: a user's gateways (each
 * with bindClientNum, the number of its locks, at most 20), binding and unbinding gateway locks, a
 * gateway's locks a page at a time, and adding a Bluetooth lock with a generated lock password.
 */
public class GatewayRoutes {
    private static final int MAX_LOCKS = 20;
    private static final SecureRandom RANDOM = new SecureRandom();

    GatewayRoutes(final LockServer server) {
        server.route("gateway/user/list", call -> {
            String userId = call.user().getString("userId");
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject gateway : server.gateways.values()) {
                if (userId.equals(gateway.getString("userId"))) {
                    mine.add(bean(server, gateway));
                }
            }
            return LockServer.page(call, mine);
        });
        server.route("gateway/add", call -> bean(server, addGateway(server, call.user(), call.param("sn"))));
        server.route("gateway/bind", call -> {
            String userId = call.user().getString("userId");
            for (JSONObject gateway : server.gateways.values()) {
                if (gateway.getString("sn").equals(call.param("gatewaySn")) && userId.equals(gateway.getString("userId"))) {
                    return server.keyModel(bindLock(server, gateway, call.param("lockSn")));
                }
            }
            throw new LockServer.Refusal("网关不存在");
        });
        server.route("gateway/updateGateway", call -> {
            JSONObject gateway = gateway(server, call, call.param("id"));
            gateway.put("name", call.param("name"));
            return bean(server, gateway);
        });
        // gateway/unbind/{gatewayId} removes the gateway with its locks; .../lock/{lockId} one lock
        server.route("gateway/unbind/", call -> {
            String[] rest = call.rest("gateway/unbind/");
            JSONObject gateway = gateway(server, call, rest[0]);
            if (rest.length == 3) {
                JSONObject lock = server.lock(rest[2]);
                if (!gateway.getString("id").equals(lock.getString("gatewayId"))) {
                    throw new LockServer.Refusal("门锁不在该网关下");
                }
                removeLock(server, rest[2]);
            } else {
                for (JSONObject lock : locksOf(server, gateway)) {
                    removeLock(server, lock.getString("lockId"));
                }
                server.gateways.remove(rest[0]);
            }
            return null;
        });
        server.route("lock/queryLockByPage", call -> {
            JSONObject gateway = gateway(server, call, call.param("gatewayId"));
            String userId = call.user().getString("userId");
            List<JSONObject> mine = new ArrayList<>();
            for (JSONObject key : server.keys) {
                if (userId.equals(key.getString("userId"))
                        && gateway.getString("id").equals(server.locks.get(key.getString("lockId")).getString("gatewayId"))) {
                    mine.add(server.keyModel(key));
                }
            }
            return LockServer.page(call, mine);
        });
        server.route("lock/addLock", call -> {
            String lockNumber = call.param("lockNumber");
            if (findLock(server, lockNumber) != null) {
                throw new LockServer.Refusal("该门锁已被添加");
            }
            JSONObject key = server.addLock(call.user(), "1", lockNumber, call.param("lockName"));
            StringBuilder password = new StringBuilder();
            for (int i = 0; i < 10; i++) {
                password.append(RANDOM.nextInt(10));
            }
            server.locks.get(key.getString("lockId")).put("lockPassword", password.toString());
            return server.keyModel(key);
        });
    }

    /** A new gateway of the user, named after the end of its serial. */
    public static JSONObject addGateway(LockServer server, JSONObject user, String sn) throws LockServer.Refusal {
        for (JSONObject gateway : server.gateways.values()) {
            if (gateway.getString("sn").equals(sn)) {
                throw new LockServer.Refusal("该网关已被添加");
            }
        }
        JSONObject gateway = new JSONObject(true);
        gateway.put("id", server.newId());
        gateway.put("name", "网关" + tail(sn));
        gateway.put("sn", sn);
        gateway.put("userId", user.getString("userId"));
        server.gateways.put(gateway.getString("id"), gateway);
        return gateway;
    }

    /** Binds the lock with this serial to the gateway, its owner as admin; returns the admin's key. */
    public static JSONObject bindLock(LockServer server, JSONObject gateway, String lockSn) throws LockServer.Refusal {
        if (locksOf(server, gateway).size() >= MAX_LOCKS) {
            throw new LockServer.Refusal("已达安装上限,请选择其他网关进行添加");
        }
        if (findLock(server, lockSn) != null) {
            throw new LockServer.Refusal("该门锁已被添加");
        }
        JSONObject key = server.addLock(server.users.get(gateway.getString("userId")), "4", lockSn, "门锁" + tail(lockSn));
        server.locks.get(key.getString("lockId")).put("gatewayId", gateway.getString("id"));
        return key;
    }

    private static String tail(String sn) {
        return sn.substring(Math.max(0, sn.length() - 4));
    }

    /** The caller's gateway with this id. */
    private static JSONObject gateway(LockServer server, LockServer.Call call, String id) throws LockServer.Refusal {
        JSONObject gateway = server.gateways.get(id);
        if (gateway == null || !gateway.getString("userId").equals(call.user().getString("userId"))) {
            throw new LockServer.Refusal("网关不存在");
        }
        return gateway;
    }

    /** The gateway as the app reads it (GateBean), with the count of its locks. */
    private static JSONObject bean(LockServer server, JSONObject gateway) {
        JSONObject bean = new JSONObject(true);
        bean.putAll(gateway);
        bean.put("bindClientNum", String.valueOf(locksOf(server, gateway).size()));
        return bean;
    }

    private static List<JSONObject> locksOf(LockServer server, JSONObject gateway) {
        List<JSONObject> locks = new ArrayList<>();
        for (JSONObject lock : server.locks.values()) {
            if (gateway.getString("id").equals(lock.getString("gatewayId"))) {
                locks.add(lock);
            }
        }
        return locks;
    }

    private static JSONObject findLock(LockServer server, String lockNumber) {
        for (JSONObject lock : server.locks.values()) {
            if (lock.getString("lockNumber").equals(lockNumber)) {
                return lock;
            }
        }
        return null;
    }

    private static void removeLock(LockServer server, String lockId) {
        server.locks.remove(lockId);
        server.keys.removeIf(key -> lockId.equals(key.getString("lockId")));
        server.passwordKeys.remove(lockId);
    }
}
