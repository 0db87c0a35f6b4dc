package lockcloud;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The lock-server stand-in's calls on one lock's keys: sending keys to phone numbers (the admin's
 * first-level keys and the second-level keys a user who may share sends on), listing and editing
 * them, the expired ones and clearing them, the lock's open records in a time range (newest
 * first), and reporting a firmware upgrade (the firmware on offer is the lock's "firmwareVo", with
 * needUpgrade "2").
 * A sent key remembers its senderId; times are "yyyy-MM-dd HH:mm".
 */
class KeyRoutes {
    KeyRoutes(final LockServer server) {
        server.route("userKey/sendLockKey", call -> {
            JSONObject lock = admin(server, call);
            return send(server, call, lock, "2");
        });
        server.route("userKey/sendSecondLevelKey", call -> {
            JSONObject lock = server.lock(call.param("lockId"));
            JSONObject own = server.keyOf(lock, call.user());
            if (own == null || !"1".equals(own.getString("sendType"))) {
                throw new LockServer.Refusal("您没有分享该门锁钥匙的权限");
            }
            return send(server, call, lock, "3");
        });
        server.route("userKey/lock_onelevel_keys", call -> {
            JSONObject lock = admin(server, call);
            return keyPage(server, call, sentBy(server, lock, lock.getString("adminId"), false));
        });
        server.route("userKey/second_share_keys", call -> {
            call.user();
            return keyPage(server, call, sentBy(server, server.lock(call.param("lockId")), call.param("senderId"), false));
        });
        server.route("userKey/updateUserKeyInfo", call -> {
            JSONObject key = null;
            for (JSONObject each : server.keys) {
                if (each.getString("keyId").equals(call.param("phoneKeyId"))) {
                    key = each;
                }
            }
            if (key == null) {
                throw new LockServer.Refusal("钥匙不存在");
            }
            String userId = call.user().getString("userId");
            if (!userId.equals(key.getString("senderId")) && !userId.equals(server.lock(key.getString("lockId")).getString("adminId"))) {
                throw new LockServer.Refusal("您无权修改该钥匙");
            }
            for (String name : new String[]{"keyType", "keyStatus", "startTime", "endTime"}) {
                key.put(name, call.param(name));
            }
            return server.keyModel(key);
        });
        server.route("userKey/queryLockExpiredKey", call -> {
            call.user();
            return keyPage(server, call, sentBy(server, server.lock(call.param("lockId")), call.param("senderId"), true));
        });
        server.route("userKey/clearExpireKey", call -> {
            server.keys.removeAll(sentBy(server, server.lock(call.param("lockId")), call.user().getString("userId"), true));
            return null;
        });
        server.route("userRecord/queryLockOpenRecord", call -> {
            call.user();
            List<JSONObject> found = new ArrayList<>();
            for (JSONObject record : server.records) {
                String time = record.getString("unlockTime");
                if (record.getString("lockId").equals(call.param("lockId"))
                        && time.compareTo(call.param("startTime")) >= 0 && time.compareTo(call.param("endTime")) <= 0) {
                    JSONObject user = server.users.get(record.getString("userId"));
                    JSONObject row = new JSONObject(true);
                    row.putAll(record);
                    row.put("userName", user.getString("userName"));
                    row.put("userImage", user.getString("userImage"));
                    found.add(row);
                }
            }
            found.sort((a, b) -> b.getString("unlockTime").compareTo(a.getString("unlockTime")));
            return LockServer.page(call, found);
        });
        server.route("lock/setLockUpgraded", call -> {
            JSONObject lock = admin(server, call);
            lock.put("lockVersion", call.param("lockVersion"));
            lock.put("needUpgrade", "1");
            lock.remove("firmwareVo");
            return null;
        });
    }

    /** The call's lock, refused unless the caller is its admin. */
    private static JSONObject admin(LockServer server, LockServer.Call call) throws LockServer.Refusal {
        JSONObject lock = server.lock(call.param("lockId"));
        if (!call.user().getString("userId").equals(lock.getString("adminId"))) {
            throw new LockServer.Refusal("只有管理员可以操作");
        }
        return lock;
    }

    /** A key on the lock for the phone's user (created if new) from the caller, with a message. */
    private static JSONObject send(LockServer server, LockServer.Call call, JSONObject lock, String roleType) throws LockServer.Refusal {
        String phone = call.param("phone");
        if (!phone.matches("1\\d{10}")) {
            throw new LockServer.Refusal("手机号码格式不正确");
        }
        JSONObject sender = call.user();
        JSONObject user = server.user(phone);
        if (server.keyOf(lock, user) != null) {
            throw new LockServer.Refusal("该用户已有此门锁的钥匙");
        }
        JSONObject key = server.addKey(lock, user, server.newId(), roleType, call.param("keyType"),
                call.param("startTime"), call.param("endTime"));
        String share = "1".equals(call.param("isOpenKeySend")) ? "1" : "0";
        key.put("keyStatus", call.param("keyStatus"));
        key.put("sendType", share);
        key.put("isOpenKeySend", share);
        key.put("sendKeyType", call.param("sendKeyType"));
        key.put("senderId", sender.getString("userId"));
        server.addNews(user, sender.getString("userName") + "给您发送了门锁“" + lock.getString("lockName") + "”的钥匙");
        return server.keyModel(key);
    }

    /** The keys on the lock that senderId sent, only the expired ones or only the others. */
    private static List<JSONObject> sentBy(LockServer server, JSONObject lock, String senderId, boolean expired) {
        String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject key : server.keys) {
            if (key.getString("lockId").equals(lock.getString("lockId")) && senderId.equals(key.getString("senderId"))) {
                if ("2".equals(key.getString("keyType")) && key.getString("endTime").compareTo(now) < 0) {
                    key.put("keyStatus", "3");
                }
                if ("3".equals(key.getString("keyStatus")) == expired) {
                    found.add(key);
                }
            }
        }
        return found;
    }

    /** The call's page of the keys, as the app reads them (KeyModel). */
    private static JSONObject keyPage(LockServer server, LockServer.Call call, List<JSONObject> keys) {
        List<JSONObject> models = new ArrayList<>();
        for (JSONObject key : keys) {
            models.add(server.keyModel(key));
        }
        return LockServer.page(call, models);
    }
}
