package lockcloud;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The lock-server stand-in's keyboard-password keys, kept per lock in LockServer.passwordKeys:
 * listed, added and changed. Each belongs to the user who added it; that user's key on the lock
 * carries it as keybordKeyVo (see holderKey).
 */
class PasswordRoutes {
    PasswordRoutes(final LockServer server) {
        server.route("keybordKeyInfo/queryKeybordKeyInfo2Admin", call -> {
            call.user();
            return LockServer.page(call, of(server, server.lock(call.param("lockId")).getString("lockId")));
        });
        server.route("keybordKeyInfo/addKeybordInfo", call -> {
            String lockId = server.lock(call.param("lockId")).getString("lockId");
            JSONObject key = new JSONObject(true);
            key.put("keybordKeyId", server.newId());
            key.put("lockId", lockId);
            key.put("userId", call.user().getString("userId"));
            for (String name : new String[]{"nickName", "keyPassword", "keyType", "startTime", "endTime"}) {
                key.put(name, call.param(name));
            }
            key.put("keyStatus", "1");
            of(server, lockId).add(key);
            return key;
        });
        server.route("keybordKeyInfo/updateKeybord", call -> {
            call.user();
            for (List<JSONObject> keys : server.passwordKeys.values()) {
                for (JSONObject key : keys) {
                    if (key.getString("keybordKeyId").equals(call.param("keybordKeyId"))) {
                        key.put("keyPassword", call.param("keyPassword"));
                        return key;
                    }
                }
            }
            throw new LockServer.Refusal("密码钥匙不存在");
        });
    }

    private static List<JSONObject> of(LockServer server, String lockId) {
        return server.passwordKeys.computeIfAbsent(lockId, id -> new ArrayList<>());
    }

    /** The password key the key's holder last added on its lock, or null. */
    static JSONObject holderKey(LockServer server, JSONObject key) {
        JSONObject found = null;
        for (JSONObject password : of(server, key.getString("lockId"))) {
            if (password.getString("userId").equals(key.getString("userId"))) {
                found = password;
            }
        }
        return found;
    }
}
