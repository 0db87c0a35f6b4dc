/*
 * Tests the splash routing, the welcome page and logging in with an SMS code. The fake server
 * records each code sent to a mobile in smsCodes, and the tests read it back to type a matching
 * code. Stored preferences persist between calls within one test, so the order of steps matters:
 * each later splash sees the flags and the login left by earlier ones.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.ScreenTest;
import com.eldatia.caogen.smartlock.gesturelibrary.enums.LockMode;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.igexin.sdk.PushManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The splash routing, the welcome page and logging in with an SMS code. */
public class LoginScreensTest extends ScreenTest {

    /**
     * The splash must stay open until the looper idles, then finish and start the next screen; the
     * started intent is returned for checking.
     */
    private Intent splash() {
        SplashActivity screen = start(SplashActivity.class);
        assertFalse(screen.isFinishing());
        idle();
        assertTrue(screen.isFinishing());
        return nextStarted(screen);
    }

    @Test
    public void splashRoutesByFirstLaunchStoredUserAndGesturePassword() {
        // The first launch leads to welcome, and the second launch in the same test to login, so
        // the first launch records that it has run. A push client id is expected to exist by then.
        assertEquals(WelcomeActivity.class.getName(), splash().getComponent().getClassName());
        assertNotNull(PushManager.getInstance().getClientid(RuntimeEnvironment.getApplication()));
        assertEquals(LoginActivity.class.getName(), splash().getComponent().getClassName());
        login("13800000031");
        // After a login, the splash goes to the main screen; once "is_open_pwd" is stored, it goes
        // to the gesture screen in verify mode instead.
        assertEquals(MainActivity.class.getName(), splash().getComponent().getClassName());
        new SharedPerefercesUtil(RuntimeEnvironment.getApplication()).saveParam("is_open_pwd", true);
        Intent gesture = splash();
        assertEquals(GesturePasswordActivity.class.getName(), gesture.getComponent().getClassName());
        assertEquals(LockMode.VERIFY_PASSWORD, gesture.getSerializableExtra(Constants.INTENT_SECONDACTIVITY_KEY));
    }

    @Test
    public void welcomeLeadsToLoginAndTheTermsOpen() {
        WelcomeActivity welcome = start(WelcomeActivity.class);
        click(welcome, R.id.tv_start);
        assertTrue(welcome.isFinishing());
        // Starting the login from the intent the welcome screen actually sent checks that route.
        LoginActivity screen = start(LoginActivity.class, nextStarted(welcome));
        click(screen, R.id.tv_service_clause);
        assertEquals(CauseActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
    }

    /**
     * Types the mobile and taps send-code on a login screen started from the given intent, which
     * lets callers add extras such as isReset.
     */
    private LoginActivity requestCode(String mobile, Intent intent) {
        LoginActivity screen = start(LoginActivity.class, intent);
        type(screen, R.id.et_login_phone, mobile);
        click(screen, R.id.tv_send_code);
        return screen;
    }

    private LoginActivity requestCode(String mobile) {
        return requestCode(mobile, new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class));
    }

    @Test
    public void codeIsSentCountedDownAndLogsTheNewUserIn() {
        LoginActivity screen = requestCode("13800000032");
        assertEquals("验证码发送成功", toast());
        assertFalse(screen.findViewById(R.id.tv_send_code).isEnabled());
        // The countdown label must read a value from 50 through 59 seconds, and the button stays
        // disabled meanwhile.
        assertTrue(text(screen, R.id.tv_send_code).matches("倒计时5\\dS"));
        type(screen, R.id.et_login_pwd, server.smsCodes.get("13800000032"));
        click(screen, R.id.tv_submit);
        JSONObject user = server.user("13800000032");
        // A successful login stores the user id, token and mobile, plus a name made of the last
        // four digits ("13800000032" gives "0032").
        assertEquals(user.getString("userId"), preference("uid"));
        assertEquals(user.getString("token"), preference("user_token"));
        assertEquals("13800000032", preference("user_phone"));
        assertEquals("0032", preference("user_name"));
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
        // Sixty seconds of looper time must end the countdown, restore the label and re-enable the
        // button, even though the screen is finishing.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        assertEquals("发送验证码", text(screen, R.id.tv_send_code));
        assertTrue(screen.findViewById(R.id.tv_send_code).isEnabled());
    }

    @Test
    public void badNumbersShortAndWrongCodesAreRefused() {
        // A ten-digit number is refused before any code is sent, so the server records none.
        LoginActivity screen = requestCode("1380000003");
        assertEquals("手机号码有误", toast());
        assertTrue(server.smsCodes.isEmpty());
        type(screen, R.id.et_login_phone, "13800000033");
        // A five-digit code is refused locally with its own message, before the wrong-code message
        // the server path gives.
        type(screen, R.id.et_login_pwd, "12345");
        click(screen, R.id.tv_submit);
        assertEquals("输入的验证码有误", toast());
        click(screen, R.id.tv_send_code);
        String code = server.smsCodes.get("13800000033");
        // Picks a six-digit code that surely differs from the one sent, so the refusal does not
        // depend on the random code.
        type(screen, R.id.et_login_pwd, code.equals("000000") ? "111111" : "000000");
        click(screen, R.id.tv_submit);
        assertEquals("验证码错误", toast());
        // With no login, the uid preference reads as the string "null", and no screen is started.
        assertEquals("null", preference("uid"));
        assertNull(nextStarted(screen));
        assertFalse(screen.isFinishing());
    }

    @Test
    public void resetByTheSameUserGoesOnToSetANewPattern() {
        // Resetting as the user already logged in leads to the gesture screen in setting mode,
        // with isReset passed on.
        login("13800000034");
        LoginActivity screen = requestCode("13800000034", new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("isReset", true));
        type(screen, R.id.et_login_pwd, server.smsCodes.get("13800000034"));
        click(screen, R.id.tv_submit);
        Intent next = nextStarted(screen);
        assertEquals(GesturePasswordActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LockMode.SETTING_PASSWORD, next.getSerializableExtra(Constants.INTENT_SECONDACTIVITY_KEY));
        assertTrue(next.getBooleanExtra("isReset", false));
        // another user logging in on the reset path goes home
        screen = requestCode("13800000035", new Intent(RuntimeEnvironment.getApplication(), LoginActivity.class).putExtra("isReset", true));
        // A different user on the reset path goes to the main screen, and the stored uid switches
        // to that user.
        type(screen, R.id.et_login_pwd, server.smsCodes.get("13800000035"));
        click(screen, R.id.tv_submit);
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertEquals(server.user("13800000035").getString("userId"), preference("uid"));
    }
}
