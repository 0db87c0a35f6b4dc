/*
 * Covers the user-data screen, the firmware list and the settings screen with its auto-open
 * switch, menu items and logout. Each test logs in and starts a screen. It then checks the effects
 * in the server record returned by login, the preferences, toasts, posted events and the next
 * activity started. Confirmation dialogs are answered through confirm, which presses the positive
 * button and lets pending work run.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.ScreenTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/** The user's data, the settings and the screens they open. */
public class SettingScreensTest extends ScreenTest {

    private String row(RecyclerView list, int position, int id) {
        // findViewHolderForAdapterPosition looks a row up by its adapter position, not by its
        // index among the laid-out children.
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void userDataShowsThePreferencesAndTheNewName() {
        JSONObject user = login("13800000021");
        UserDataActivity screen = start(UserDataActivity.class);
        // The default name is the last four digits of the phone number.
        assertEquals("0021", text(screen, R.id.tv_name));
        assertEquals("13800000021", text(screen, R.id.tv_phone));
        click(screen, R.id.tv_name);
        EditeUserNameActivity edit = start(EditeUserNameActivity.class, nextStarted(screen));
        type(edit, R.id.et_edite_data, "老张");
        click(edit, R.id.tv_save);
        // Resuming the first screen after the edit makes it show the new name, 老张.
        resume(screen);
        assertEquals("老张", text(screen, R.id.tv_name));
        assertEquals("老张", user.getString("userName"));
    }

    @Test
    public void firmwareListShowsTheLocksTheUserManages() {
        JSONObject user = login("13800000022");
        server.addLock(user, "1", "a1b2c3d4e5f6", "前门");
        // The second lock's server record is marked needUpgrade "2", which must show as
        // upgradable.
        server.locks.get(server.addLock(user, "1", "a1b2c3d4e5f7", "后门").getString("lockId")).put("needUpgrade", "2");
        // A lock of another user must not be listed, so the list holds exactly two items.
        server.addLock(server.user("13800000023"), "1", "a1b2c3d4e5f8", "邻居家");
        UpadeFimwareListActivity screen = start(UpadeFimwareListActivity.class);
        idle();
        RecyclerView list = screen.findViewById(R.id.rv_fimware);
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("前门", row(list, 0, R.id.tv_model));
        assertEquals("固件版本 1.0", row(list, 0, R.id.tv_version));
        assertEquals("已是最新", row(list, 0, R.id.tv_upgrade));
        assertEquals("可升级", row(list, 1, R.id.tv_upgrade));
    }

    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void autoOpenIsSwitchedAndTheItemsOpenTheirScreens() {
        JSONObject user = login("13800000024");
        SettingActivity screen = start(SettingActivity.class);
        click(screen, R.id.switch_openlock);
        confirm();
        assertEquals("您已开启自动开锁", toast());
        // Turning auto open on stores "true" in preferences, sets isAutomaticLock "1" on the
        // server and posts event 106.
        assertEquals("true", preference("is_auto_openlock"));
        assertEquals("1", user.getString("isAutomaticLock"));
        assertEquals(106, events.get(0).getCode());
        click(screen, R.id.switch_openlock);
        confirm();
        assertEquals("false", preference("is_auto_openlock"));
        assertEquals("0", user.getString("isAutomaticLock"));
        Switch auto = screen.findViewById(R.id.switch_openlock);
        click(screen, R.id.switch_openlock);
        ShadowDialog.getLatestDialog().cancel(); // Back on the question leaves the setting as it was
        idle();
        assertFalse(auto.isChecked());
        // With the server's tokens cleared, the next request is refused as an expired login, and
        // the switch and the preference keep their off state.
        server.tokens.clear();
        click(screen, R.id.switch_openlock);
        confirm();
        assertEquals("登录已失效，请重新登录", toast());
        assertFalse(auto.isChecked());
        assertEquals("false", preference("is_auto_openlock"));
        // Each item is paired by index with the activity it must start.
        int[] items = {R.id.tv_about, R.id.tv_help, R.id.tv_feedback, R.id.tv_update, R.id.tv_gesture};
        Class<?>[] opens = {AboutActivity.class, HelpActivity.class, FeedBackActivity.class, UpadeFimwareListActivity.class, SafeSettingActivity.class};
        for (int i = 0; i < items.length; i++) {
            click(screen, items[i]);
            assertEquals(opens[i].getName(), nextStarted(screen).getComponent().getClassName());
        }
        assertEquals("版本 1.0", text(start(AboutActivity.class), R.id.tv_version));
    }

    @Test
    public void logoutClearsTheUserAndStartsLoginAfresh() {
        JSONObject user = login("13800000025");
        SettingActivity screen = start(SettingActivity.class);
        click(screen, R.id.tv_exit);
        confirm();
        // After logout, uid and user_token both hold the string "null".
        assertEquals("null", preference("uid"));
        assertEquals("null", preference("user_token"));
        assertFalse(server.tokens.containsValue(user.getString("userId")));
        Intent login = nextStarted(screen);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        // The login screen starts in a new task that clears the old one, so back does not return
        // to the settings.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, login.getFlags());
    }
}
