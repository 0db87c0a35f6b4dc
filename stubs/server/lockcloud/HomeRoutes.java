package lockcloud;

import com.alibaba.fastjson.JSONObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The lock-server stand-in's home screen calls: the user's keys, opening a lock (recorded for the
 * history), the open records the app uploads from a lock, the unread count, the app version check
 * and the firmware of the user's locks.
 */
class HomeRoutes {
    HomeRoutes(final LockServer server) {
        // Nothing in the app marks keys as common, so every key in use counts.
        server.route("userKey/getCommonlyUsedKey", call -> LockServer.page(call, keys(server, call.user(), true)));
        server.route("userKey/queryKeys", call -> LockServer.page(call, keys(server, call.user(), false)));
        server.route("lock/openLock", call -> open(server, call.user(), call.param("lockId")));
        server.route("gateway/unlock/", call -> {
            String lockId = call.rest("gateway/unlock/")[0];
            String lockType = server.lock(lockId).getString("lockType");
            if (!"4".equals(lockType) && !"5".equals(lockType)) {
                throw new LockServer.Refusal("该门锁未接入网关");
            }
            return open(server, call.user(), lockId);
        });
        // records: the open times the lock logged, separated by commas.
        server.route("userRecord/addRecord", call -> {
            JSONObject lock = server.lock(call.param("lockId"));
            if (!call.param("lockEnergy").isEmpty()) {
                lock.put("lockEnergy", call.param("lockEnergy"));
            }
            for (String time : call.param("records").split(",")) {
                if (!time.trim().isEmpty()) {
                    record(server, lock, call.user(), time.trim());
                }
            }
            return null;
        });
        server.route("news/getUnReadNewsCount", call -> {
            String userId = call.user().getString("userId");
            int count = 0;
            for (JSONObject item : server.news) {
                if (userId.equals(item.getString("userId")) && "0".equals(item.getString("isRead"))) {
                    count++;
                }
            }
            return count;
        });
        // status "3": a newer version than the app's versionOrder is on offer.
        server.route("version/checkUpdateVersion", call -> {
            JSONObject version = new JSONObject(true);
            boolean newer = server.appVersion.getIntValue("versionOrder") > Integer.parseInt(call.param("versionOrder"));
            version.put("status", newer ? "3" : "1");
            version.put("url", newer ? server.appVersion.getString("url") : "");
            return version;
        });
        server.route("firmware/getFimwares", call -> {
            List<JSONObject> list = new ArrayList<>();
            for (JSONObject lock : server.locks.values()) {
                if (call.user().getString("userId").equals(lock.getString("adminId"))) {
                    JSONObject firmware = new JSONObject(true);
                    firmware.put("model", lock.getString("lockName"));
                    firmware.put("lockType", lock.getString("lockType"));
                    firmware.put("lockVersion", lock.getString("lockVersion"));
                    firmware.put("needUpgrade", lock.getString("needUpgrade"));
                    firmware.put("firmwareUrl", "");
                    list.add(firmware);
                }
            }
            return LockServer.page(call, list);
        });
    }

    private static List<JSONObject> keys(LockServer server, JSONObject user, boolean inUse) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject key : server.keys) {
            if (user.getString("userId").equals(key.getString("userId")) && (!inUse || "1".equals(key.getString("keyStatus")))) {
                list.add(server.keyModel(key));
            }
        }
        return list;
    }

    private static Object open(LockServer server, JSONObject user, String lockId) throws LockServer.Refusal {
        JSONObject lock = server.lock(lockId);
        JSONObject key = server.keyOf(lock, user);
        if (key != null && "1".equals(key.getString("keyStatus"))) {
            String now = new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
            if ("2".equals(key.getString("keyType"))
                    && (now.compareTo(key.getString("startTime")) < 0 || now.compareTo(key.getString("endTime")) > 0)) {
                throw new LockServer.Refusal("不在钥匙有效期内，无法开锁");
            }
            record(server, lock, user, now);
            return null;
        }
        throw new LockServer.Refusal("您没有该门锁可用的钥匙");
    }

    private static void record(LockServer server, JSONObject lock, JSONObject user, String time) {
        JSONObject record = new JSONObject(true);
        record.put("lockId", lock.getString("lockId"));
        record.put("userId", user.getString("userId"));
        record.put("lockType", "1");
        record.put("unlockTime", time);
        server.records.add(record);
    }
}
