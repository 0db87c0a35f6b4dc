package lockcloud;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The lock-server stand-in's fingerprint keys (fingerMarkKey/...): the fingerprints enrolled on
 * each lock, with the slot number the lock gave them as userLockId. syncFingerprint makes the
 * server's list of a lock match the records the lock reported.
 */
class FingerRoutes {
    private final LockServer server;

    FingerRoutes(final LockServer server) {
        this.server = server;
        server.route("fingerMarkKey/checkNickname", call -> {
            call.user();
            checkFree(server.lock(call.param("lockId")).getString("lockId"), call.param("nickName"), null);
            return null;
        });
        server.route("fingerMarkKey/addFingerMarkKey", call -> {
            call.user();
            JSONObject finger = new JSONObject(true);
            finger.put("fingerMarkKeyId", server.newId());
            finger.put("lockId", server.lock(call.param("lockId")).getString("lockId"));
            for (String field : new String[]{"userId", "keyName", "nickName", "keyStatus", "keyType",
                    "startTime", "endTime", "userLockId"}) {
                finger.put(field, call.param(field));
            }
            server.fingerprints.add(finger);
            return finger;
        });
        server.route("fingerMarkKey/getFingerMarkKeys", call -> {
            call.user();
            return new JSONArray(new ArrayList<Object>(onLock(call.param("lockId"))));
        });
        server.route("fingerMarkKey/updateFingerMarkKey", call -> {
            call.user();
            JSONObject finger = finger(call.param("fingerMarkKeyId"));
            checkFree(finger.getString("lockId"), call.param("nickName"), finger);
            finger.put("nickName", call.param("nickName"));
            return finger;
        });
        server.route("fingerMarkKey/delFingerMarkKey", call -> {
            call.user();
            server.fingerprints.remove(finger(call.param("fingerMarkKeyId")));
            return null;
        });
        server.route("fingerMarkKey/syncFingerprint", call -> {
            JSONObject user = call.user();
            String lockId = server.lock(call.param("lockId")).getString("lockId");
            sync(lockId, user.getString("userId"), call.param("records"));
            return new JSONArray(new ArrayList<Object>(onLock(lockId)));
        });
    }

    private List<JSONObject> onLock(String lockId) {
        List<JSONObject> list = new ArrayList<>();
        for (JSONObject finger : server.fingerprints) {
            if (lockId.equals(finger.getString("lockId"))) {
                list.add(finger);
            }
        }
        return list;
    }

    private JSONObject finger(String id) throws LockServer.Refusal {
        for (JSONObject finger : server.fingerprints) {
            if (finger.getString("fingerMarkKeyId").equals(id)) {
                return finger;
            }
        }
        throw new LockServer.Refusal("指纹不存在");
    }

    private void checkFree(String lockId, String nickName, JSONObject self) throws LockServer.Refusal {
        for (JSONObject finger : onLock(lockId)) {
            if (finger != self && nickName.equals(finger.getString("nickName"))) {
                throw new LockServer.Refusal("该指纹名称已存在");
            }
        }
    }

    /**
     * records: the lock's fingerprint records in hex, 24 bytes each: slot, key type (0 permanent,
     * 0xFF timed), key number, start yy MM dd HH mm, end yy MM dd HH mm, name (10 bytes GBK, zero
     * padded), one spare byte. Fingerprints the lock no longer holds are dropped; records the
     * server does not know are added.
     */
    private void sync(String lockId, String userId, String records) {
        List<byte[]> onLock = new ArrayList<>();
        List<String> slots = new ArrayList<>();
        for (int i = 0; i + 48 <= records.length(); i += 48) {
            byte[] record = new byte[24];
            for (int j = 0; j < 24; j++) {
                record[j] = (byte) Integer.parseInt(records.substring(i + 2 * j, i + 2 * j + 2), 16);
            }
            onLock.add(record);
            slots.add(String.valueOf(record[0]));
        }
        for (Iterator<JSONObject> it = server.fingerprints.iterator(); it.hasNext(); ) {
            JSONObject finger = it.next();
            if (lockId.equals(finger.getString("lockId")) && !slots.remove(finger.getString("userLockId"))) {
                it.remove();
            }
        }
        for (byte[] record : onLock) {
            if (!slots.contains(String.valueOf(record[0]))) {
                continue;
            }
            int nameLength = 0;
            while (nameLength < 10 && record[13 + nameLength] != 0) {
                nameLength++;
            }
            JSONObject finger = new JSONObject(true);
            finger.put("fingerMarkKeyId", server.newId());
            finger.put("lockId", lockId);
            finger.put("userId", userId);
            finger.put("nickName", new String(record, 13, nameLength, Charset.forName("GBK")));
            finger.put("keyStatus", "1");
            finger.put("keyType", record[1] == 0 ? "1" : "2");
            finger.put("startTime", time(record, 3));
            finger.put("endTime", time(record, 8));
            finger.put("userLockId", String.valueOf(record[0]));
            server.fingerprints.add(finger);
        }
    }

    private static String time(byte[] record, int at) {
        if (record[at] == 0) {
            return "";
        }
        return String.format("20%02d-%02d-%02d %02d:%02d", record[at], record[at + 1], record[at + 2],
                record[at + 3], record[at + 4]);
    }
}
