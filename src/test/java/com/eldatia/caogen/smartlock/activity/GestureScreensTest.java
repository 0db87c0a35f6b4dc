/*
 * Drives the gesture-password screen by sending synthetic touches to its lock view, then reads
 * back the hint text, the saved preferences and the fake server's user record. Each test first
 * logs in, or calls userWithPattern to seed both the server user and the local preferences with
 * pattern 0125 switched on. gesture() then launches GesturePasswordActivity in a chosen LockMode.
 * draw turns cell indices into pixel positions, sends down, move and up events, and lets the main
 * looper idle, so each hint it returns reflects the handled gesture. The lock-out test depends on
 * the error flag outliving one screen and being cleared by a reset.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.ScreenTest;
import com.eldatia.caogen.smartlock.gesturelibrary.enums.LockMode;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The gesture password: set, verify, edit, lock-out and reset, and switching it off and on. */
public class GestureScreensTest extends ScreenTest {

    /**
     * Passes the mode as a serializable extra next to the isReset flag. The lock-out test passes
     * true to get the reset flow, which ends on MainActivity rather than finishing.
     */
    private GesturePasswordActivity gesture(LockMode mode, boolean isReset) {
        return start(GesturePasswordActivity.class, new Intent(RuntimeEnvironment.getApplication(), GesturePasswordActivity.class)
                .putExtra(Constants.INTENT_SECONDACTIVITY_KEY, mode).putExtra("isReset", isReset));
    }

    /** Draws the pattern through the points (0-8, left to right, top to bottom) and shows the hint. */
    private String draw(GesturePasswordActivity screen, int... points) {
        View view = screen.findViewById(R.id.lv_lock);
        // Treats the grid as square and centred in the view, with each cell a third of the shorter
        // side. For example, a 900x1200 view gives cells of 300 and a vertical offset of
        // (1200-900)/2 = 150.
        float cell = Math.min(view.getWidth(), view.getHeight()) / 3f;
        for (int i = 0; i < points.length; i++) {
            // Index mod 3 is the column and index / 3 the row, and each touch lands at the centre
            // of its cell. In the 900x1200 example, point 5 is column 2, row 1, so x = 0 + 300*2.5
            // = 750 and y = 150 + 300*1.5 = 600.
            float x = (view.getWidth() - 3 * cell) / 2 + cell * (points[i] % 3 + 0.5f);
            float y = (view.getHeight() - 3 * cell) / 2 + cell * (points[i] / 3 + 0.5f);
            // The first point starts the gesture and later points only move it. A one-point
            // pattern therefore gets DOWN followed directly by UP at the same spot.
            touch(view, i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE, x, y);
            if (i == points.length - 1) {
                touch(view, MotionEvent.ACTION_UP, x, y);
            }
        }
        // Lets posted work on the main looper run before the hint is read.
        idle();
        return text(screen, R.id.tv_hint);
    }

    private void touch(View view, int action, float x, float y) {
        // Uses the same down time and event time with meta state 0. The event is recycled after
        // dispatch, so nothing may hold on to it.
        MotionEvent event = MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A logged-in user whose gesture password 0125 is on. */
    private JSONObject userWithPattern(String mobile) {
        // Sets the pattern and its on-flag both on the server's user object and in local
        // preferences, so the screen's local check and the server copy start out agreeing.
        JSONObject user = login(mobile);
        user.put("gesturePassword", "0125");
        user.put("isOpenGesturePassword", "1");
        SharedPerefercesUtil preferences = new SharedPerefercesUtil(RuntimeEnvironment.getApplication());
        // A pattern is stored as the string of its point indices: 0125 is what draw(screen, 0, 1,
        // 2, 5) produces.
        preferences.saveParam(Constants.PASS_KEY, "0125");
        preferences.saveParam("is_open_pwd", true);
        return user;
    }

    @Test
    public void patternIsDrawnTwiceThenSavedAndUploaded() {
        JSONObject user = login("13800000041");
        GesturePasswordActivity screen = gesture(LockMode.SETTING_PASSWORD, false);
        assertEquals("请绘制解锁密码", text(screen, R.id.tv_hint));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_next).getVisibility());
        // Three points are rejected for being under four, and the rejection does not count as a
        // first entry, so the next four-point draw only asks to repeat.
        assertEquals("密码不能少于4个点", draw(screen, 0, 1, 2));
        assertEquals("请再次输入密码", draw(screen, 0, 1, 2, 5));
        // A mismatched confirmation sends the flow back to the first entry, which is why the next
        // draw asks to repeat again.
        assertEquals("两次输入的密码不一致", draw(screen, 0, 1, 2, 4));
        assertEquals("请再次输入密码", draw(screen, 0, 1, 2, 5));
        assertEquals("密码设置成功", draw(screen, 0, 1, 2, 5));
        assertEquals("0125", preference(Constants.PASS_KEY));
        assertEquals("true", preference("is_open_pwd"));
        assertEquals("0125", user.getString("gesturePassword"));
        assertEquals("1", user.getString("isOpenGesturePassword"));
        // The first posted event must carry code 109, the same code the edit test checks after a
        // change.
        assertEquals(109, events.get(0).getCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void rightPatternOpensHomeAfterAWrongOne() {
        userWithPattern("13800000042");
        GesturePasswordActivity screen = gesture(LockMode.VERIFY_PASSWORD, false);
        // The greeting shows the last four digits of the logged-in mobile.
        assertEquals("你好，0042", text(screen, R.id.tv_hello));
        assertEquals("请绘制已经设置过的密码", text(screen, R.id.tv_hint));
        // One wrong pattern leaves two more tries, so the third wrong one locks the screen.
        assertEquals("密码错误，还可以输入2次", draw(screen, 0, 1, 2, 4));
        assertEquals("密码正确", draw(screen, 0, 1, 2, 5));
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void tooManyWrongPatternsLockItUntilALoginSetsANewOne() {
        JSONObject user = userWithPattern("13800000043");
        GesturePasswordActivity screen = gesture(LockMode.VERIFY_PASSWORD, false);
        draw(screen, 3, 4, 5, 8);
        draw(screen, 3, 4, 5, 8);
        assertEquals("密码错误次数超过限制，不能再输入", draw(screen, 3, 4, 5, 8));
        // The lock-out is saved as a preference, so it outlives this activity.
        assertEquals("true", preference("pwd_error"));
        // Once locked, even the right pattern starts nothing.
        draw(screen, 0, 1, 2, 5);
        assertNull(nextStarted(screen));
        // A fresh screen reads the saved flag and is still locked.
        screen = gesture(LockMode.VERIFY_PASSWORD, false);
        assertEquals("密码错误次数超过限制，不能再输入", draw(screen, 0, 1, 2, 5));
        assertNull(nextStarted(screen));
        click(screen, R.id.tv_forget_pwd);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        Intent login = nextStarted(screen);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertTrue(login.getBooleanExtra("isReset", false));
        // the login (LoginScreensTest) goes on to set a new pattern
        screen = gesture(LockMode.SETTING_PASSWORD, true);
        draw(screen, 6, 7, 8, 5);
        assertEquals("密码重置成功", draw(screen, 6, 7, 8, 5));
        assertEquals(MainActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        // A successful reset clears the lock-out flag and uploads the new pattern.
        assertEquals("false", preference("pwd_error"));
        assertEquals("6785", user.getString("gesturePassword"));
    }

    @Test
    public void patternIsEditedAfterTheOldOne() {
        JSONObject user = userWithPattern("13800000044");
        GesturePasswordActivity screen = gesture(LockMode.EDIT_PASSWORD, false);
        // Edit mode first checks the old pattern, so drawing 0125 moves on to asking for the new
        // one.
        assertEquals("请输入新密码", draw(screen, 0, 1, 2, 5));
        assertEquals("请再次输入密码", draw(screen, 3, 6, 7, 8));
        assertEquals("密码修改成功", draw(screen, 3, 6, 7, 8));
        assertEquals("3678", preference(Constants.PASS_KEY));
        assertEquals("3678", user.getString("gesturePassword"));
        assertEquals(109, events.get(0).getCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void gesturePasswordIsSwitchedOffAndOn() {
        JSONObject user = userWithPattern("13800000045");
        SafeSettingActivity screen = start(SafeSettingActivity.class);
        // Each tap flips the switch, updating the toast, the local preference and the server flag
        // together.
        click(screen, R.id.switch_open_gesture);
        assertEquals("你已关闭手势密码", toast());
        assertEquals("false", preference("is_open_pwd"));
        assertEquals("0", user.getString("isOpenGesturePassword"));
        click(screen, R.id.switch_open_gesture);
        assertEquals("你已开启手势密码", toast());
        assertEquals("true", preference("is_open_pwd"));
        assertEquals("1", user.getString("isOpenGesturePassword"));
        click(screen, R.id.tv_edit_gesture);
        // The edit link opens the gesture screen in edit mode.
        assertEquals(LockMode.EDIT_PASSWORD, nextStarted(screen).getSerializableExtra(Constants.INTENT_SECONDACTIVITY_KEY));
    }

    @Test
    public void withoutAPatternSwitchingOnSetsOneAndEditingIsRefused() {
        // Logged in with no pattern saved, so the switch starts unchecked.
        login("13800000046");
        SafeSettingActivity screen = start(SafeSettingActivity.class);
        assertFalse(((android.widget.Switch) screen.findViewById(R.id.switch_open_gesture)).isChecked());
        click(screen, R.id.tv_edit_gesture);
        assertEquals("请先设置手势密码", toast());
        assertNull(nextStarted(screen));
        // Switching on with no pattern opens setting mode instead of just toggling.
        click(screen, R.id.switch_open_gesture);
        assertEquals(LockMode.SETTING_PASSWORD, nextStarted(screen).getSerializableExtra(Constants.INTENT_SECONDACTIVITY_KEY));
    }
}
