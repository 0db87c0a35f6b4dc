package lockcloud;

import com.alibaba.fastjson.JSONObject;

/**
 * The lock-server stand-in's user calls: profile and feedback.
 */
class UserRoutes {
    UserRoutes(final LockServer server) {
        server.route("userInfo/updateUserInfo", call -> {
            JSONObject user = call.user();
            user.put("userName", call.param("userName"));
            return user;
        });
        server.route("feedback/addFeedback", call -> {
            JSONObject feedback = new JSONObject(true);
            feedback.put("userId", call.user().getString("userId"));
            feedback.put("content", call.param("content"));
            server.feedback.add(feedback);
            return null;
        });
        server.route("lock/changeLockName", call -> {
            JSONObject lock = server.lock(call.param("lockId"));
            if (!call.user().getString("userId").equals(lock.getString("adminId"))) {
                throw new LockServer.Refusal("只有管理员可以修改锁名称");
            }
            lock.put("lockName", call.param("lockName"));
            return null;
        });
    }
}
