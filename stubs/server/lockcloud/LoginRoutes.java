package lockcloud;

import com.alibaba.fastjson.JSONObject;

import java.security.SecureRandom;

/**
 * The lock-server stand-in's login and account settings: SMS codes (a fresh 6-digit code per
 * number, printed as the SMS would arrive), login by code (the user is created on first login),
 * logout, automatic opening and the gesture password.
 */
class LoginRoutes {
    private final SecureRandom random = new SecureRandom();

    LoginRoutes(final LockServer server) {
        server.route("sms/requestSmsCode", call -> {
            String code = String.format("%06d", random.nextInt(1000000));
            server.smsCodes.put(call.param("mobile"), code);
            System.out.println("[短信] " + call.param("mobile") + " 的验证码：" + code);
            return null;
        });
        server.route("userInfo/login", call -> {
            String mobile = call.param("mobile");
            if (!call.param("smsCode").equals(server.smsCodes.get(mobile))) {
                throw new LockServer.Refusal("验证码错误");
            }
            server.smsCodes.remove(mobile);
            JSONObject user = server.user(mobile);
            server.login(user);
            user.put("deviceToken", call.param("deviceToken"));
            return user;
        });
        server.route("userInfo/logout", call -> {
            String userId = call.user().getString("userId");
            server.tokens.values().removeIf(userId::equals);
            return null;
        });
        server.route("userInfo/setIsAutomaticLock", call -> {
            call.user().put("isAutomaticLock", call.param("isAutomaticLock"));
            return null;
        });
        server.route("userInfo/addGesturePassword", call -> {
            JSONObject user = call.user();
            user.put("gesturePassword", call.param("gesturePassword"));
            user.put("isOpenGesturePassword", "1");
            return null;
        });
        server.route("userInfo/updateGesturePassword", call -> {
            JSONObject user = call.user();
            if (!call.param("originGesturePassword").equals(user.getString("gesturePassword"))) {
                throw new LockServer.Refusal("原手势密码错误");
            }
            user.put("gesturePassword", call.param("newGesturePassword"));
            user.put("isOpenGesturePassword", call.param("isOpenGesturePassword"));
            return null;
        });
    }
}
