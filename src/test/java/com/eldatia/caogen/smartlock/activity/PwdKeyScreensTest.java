/*
 * Covers keyboard-password keys: the manager's list of a lock's passwords and its refresh, the
 * two-step add flow and the edit screen. Helpers seed the fake server's passwordKeys map directly,
 * turn the server's admin key into the app's KeyModel through a fastjson round trip, and read text
 * from RecyclerView rows. The add flow is tested as a chain. Step one validates the input and puts
 * a KeyModel carrying the entered KeybordBean into the intent that starts step two, and step two
 * posts it, fires event 112 and closes both steps. Edits are checked against the seeded JSON
 * object itself, which the server is expected to change in place.
 */
package com.eldatia.caogen.smartlock.activity;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.ScreenTest;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.bluetooth.model.KeybordBean;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Keyboard-password keys: the lock's list, adding one in two steps, changing a password. */
public class PwdKeyScreensTest extends ScreenTest {

    /** The admin's key on a new lock, as the app holds it. */
    private KeyModel adminKey(JSONObject key) {
        // The server's JSONObject is written out and parsed again with fastjson, so its fields map
        // onto the app's KeyModel bean.
        return JSON.parseObject(server.keyModel(key).toJSONString(), KeyModel.class);
    }

    /**
     * Adds a password record straight to the fake server under the lock's id, bypassing the app.
     * keyType "1", "2" and "3" are listed as permanent, timed and one-time, and keyStatus is
     * always "1".
     */
    private JSONObject passwordKey(JSONObject key, String nickName, String password, String keyType) {
        // The true argument makes fastjson keep the fields in insertion order.
        JSONObject pwd = new JSONObject(true);
        pwd.put("keybordKeyId", server.newId());
        pwd.put("lockId", key.getString("lockId"));
        pwd.put("userId", key.getString("userId"));
        pwd.put("nickName", nickName);
        pwd.put("keyPassword", password);
        pwd.put("keyType", keyType);
        pwd.put("keyStatus", "1");
        // computeIfAbsent creates the lock's list on its first password, so later calls append,
        // and the rows below appear in that order.
        server.passwordKeys.computeIfAbsent(key.getString("lockId"), id -> new ArrayList<>()).add(pwd);
        return pwd;
    }

    private String row(RecyclerView list, int position, int id) {
        // A child index matches the adapter position only while the list is scrolled to the top,
        // as it is with these short lists.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }

    @Test
    public void lockPasswordKeysAreListedAndRefreshed() {
        JSONObject key = server.addLock(login("13800000011"), "1", "a1b2c3d4e5f6", "前门");
        passwordKey(key, "保姆", "123456", "1");
        passwordKey(key, "访客", "654321", "2");
        KeyModel keyModel = adminKey(key);
        PwdManagerActivity screen = start(PwdManagerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PwdManagerActivity.class)
                .putExtra("lockId", keyModel.getLockId()).putExtra("adminUserId", keyModel.getAdminId()).putExtra("keyModel", keyModel));
        // idle lets the pending load finish before the rows are counted.
        idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_pwd_list);
        assertEquals(2, list.getChildCount());
        assertEquals("保姆", row(list, 0, R.id.tv_keyboard_name));
        assertEquals("123456", row(list, 0, R.id.tv_keyboard_pwd));
        assertEquals("永久性", row(list, 0, R.id.tv_keyboard_type));
        assertEquals("时限性", row(list, 1, R.id.tv_keyboard_type));

        passwordKey(key, "钟点工", "111111", "3");
        // onRefresh is called directly, as a swipe would call it, to reload the list from the
        // server, which now holds a third, one-time key.
        screen.onRefresh();
        idle();
        assertEquals(3, list.getChildCount());
        assertEquals("一次性", row(list, 2, R.id.tv_keyboard_type));

        // Clicking row 1 must open the editor with that row's bean, 访客.
        list.getChildAt(1).performClick();
        Intent edit = nextStarted(screen);
        assertEquals(EditePwdKeyActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("访客", ((KeybordBean) edit.getSerializableExtra("keybordBean")).getNickName());
        EditePwdKeyActivity editor = start(EditePwdKeyActivity.class, edit);
        type(editor, R.id.et_edite_pwd, "987654");
        click(editor, R.id.tv_submit);
        // After the editor submits, row 1 of the still-open list shows the new password without a
        // refresh, so the change must reach the list.
        assertEquals("987654", row(list, 1, R.id.tv_keyboard_pwd));
        click(screen, R.id.tv_add_pwd);
        Intent add = nextStarted(screen);
        assertEquals(PwdAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(keyModel.getLockId(), ((KeyModel) add.getSerializableExtra("keyModel")).getLockId());
    }

    private PwdAddActivity stepOne(JSONObject key) {
        return start(PwdAddActivity.class, new Intent(RuntimeEnvironment.getApplication(), PwdAddActivity.class)
                .putExtra("keyModel", adminKey(key)));
    }

    /**
     * Opens the date dialog from the given view, sets the date and confirms it. month is
     * zero-based as in DatePicker, so 0 is January and 11 is December.
     */
    private void pickDate(PwdAddActivity screen, int id, int year, int month, int day) {
        click(screen, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void stepOneHandsATimedKeyToStepTwo() {
        PwdAddActivity screen = stepOne(server.addLock(login("13800000012"), "1", "a1b2c3d4e5f6", "前门"));
        type(screen, R.id.et_name, "访客");
        type(screen, R.id.et_add_pwd, "246810");
        click(screen, R.id.tv_user_permission);
        // Item 1 of the permission list is the timed choice, which shows the time selection row.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(1);
        idle();
        assertEquals("时限", text(screen, R.id.tv_user_permission));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.ll_select_time).getVisibility());
        pickDate(screen, R.id.tv_key_start, 2024, 0, 5);
        pickDate(screen, R.id.tv_key_end, 2024, 11, 31);
        click(screen, R.id.tv_next);
        Intent next = nextStarted(screen);
        assertEquals(PwdAddTwoActivity.class.getName(), next.getComponent().getClassName());
        KeybordBean entered = ((KeyModel) next.getSerializableExtra("keyModel")).getKeybordKeyVo();
        assertEquals("访客", entered.getNickName());
        assertEquals("246810", entered.getKeyPassword());
        // The timed choice maps to keyType "2".
        assertEquals("2", entered.getKeyType());
        // Dates reach step two as two-digit year, month, day, hour and minute joined by dashes:
        // 2024, month 0, day 5 gives "24-01-05-00-00".
        assertEquals("24-01-05-00-00", entered.getStartTime());
        assertEquals("24-12-31-00-00", entered.getEndTime());
    }

    @Test
    public void stepOneRefusesAnEmptyNameOrPassword() {
        PwdAddActivity screen = stepOne(server.addLock(login("13800000012"), "1", "a1b2c3d4e5f6", "前门"));
        type(screen, R.id.et_add_pwd, "246810");
        click(screen, R.id.tv_next);
        assertEquals("钥匙名称不能为空", toast());
        type(screen, R.id.et_name, "访客");
        type(screen, R.id.et_add_pwd, "");
        click(screen, R.id.tv_next);
        assertEquals("钥匙密码不能为空", toast());
        // Neither refusal starts step two.
        assertNull(nextStarted(screen));
    }

    @Test
    public void stepTwoAddsTheKeyAndClosesBothSteps() {
        JSONObject key = server.addLock(login("13800000013"), "1", "a1b2c3d4e5f6", "前门");
        // The manager screen is started first and kept, so its list can be checked once step two
        // has added the key.
        PwdManagerActivity manager = start(PwdManagerActivity.class, new Intent(RuntimeEnvironment.getApplication(), PwdManagerActivity.class)
                .putExtra("lockId", key.getString("lockId")).putExtra("adminUserId", key.getString("userId")));
        PwdAddActivity one = stepOne(key);
        type(one, R.id.et_name, "保姆");
        type(one, R.id.et_add_pwd, "135790");
        click(one, R.id.tv_next);
        PwdAddTwoActivity two = start(PwdAddTwoActivity.class, nextStarted(one));
        assertEquals("保姆", text(two, R.id.tv_pwd_name));
        assertEquals("135790", text(two, R.id.tv_pwd_password));
        // No permission was chosen in step one, so the key defaults to permanent and is sent as
        // keyType "1".
        assertEquals("永久", text(two, R.id.tv_pwd_type));
        click(two, R.id.tv_submit);
        assertEquals("添加成功", toast());
        JSONObject added = server.passwordKeys.get(key.getString("lockId")).get(0);
        assertEquals("保姆", added.getString("nickName"));
        assertEquals("1", added.getString("keyType"));
        // The server's admin key is expected to carry the new password in its keybord key record.
        assertEquals("135790", adminKey(key).getKeybordKeyVo().getKeyPassword());
        assertEquals(112, events.get(0).getCode());
        assertTrue(two.isFinishing());
        // Submitting step two finishes step one as well.
        assertTrue(one.isFinishing());
        assertEquals(1, ((RecyclerView) manager.findViewById(R.id.rv_pwd_list)).getChildCount());
    }

    private EditePwdKeyActivity editScreen(JSONObject key) {
        // The editor gets the admin key's keybord bean and the isGatePwd flag set to true.
        return start(EditePwdKeyActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditePwdKeyActivity.class)
                .putExtra("keybordBean", adminKey(key).getKeybordKeyVo()).putExtra("isGatePwd", true));
    }

    @Test
    public void passwordIsChangedAndAnnounced() {
        JSONObject key = server.addLock(login("13800000014"), "1", "a1b2c3d4e5f6", "前门");
        JSONObject pwd = passwordKey(key, "保姆", "123456", "1");
        EditePwdKeyActivity screen = editScreen(key);
        // The prefilled password is the seeded "123456", read through the admin key's keybord
        // bean.
        assertEquals("123456", text(screen, R.id.et_edite_pwd));
        type(screen, R.id.et_edite_pwd, "987654");
        click(screen, R.id.tv_submit);
        assertEquals("修改成功", toast());
        assertEquals("987654", pwd.getString("keyPassword"));
        // A password change is posted as event 104, with the new password as its name.
        assertEquals(104, events.get(0).getCode());
        assertEquals("987654", events.get(0).getName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyPasswordIsRefused() {
        JSONObject key = server.addLock(login("13800000014"), "1", "a1b2c3d4e5f6", "前门");
        JSONObject pwd = passwordKey(key, "保姆", "123456", "1");
        EditePwdKeyActivity screen = editScreen(key);
        type(screen, R.id.et_edite_pwd, "");
        click(screen, R.id.tv_submit);
        assertEquals("钥匙密码不能为空", toast());
        assertEquals("123456", pwd.getString("keyPassword"));
        // An empty password leaves both the server record and the event list untouched.
        assertTrue(events.isEmpty());
        assertFalse(screen.isFinishing());
    }
}
