package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeybordBean;

import org.junit.Test;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One lock: its details with the key list and the lock information, firmware, keys' screens. */
public class LockDetailsScreensTest extends KeyScreenTest {

    /** Puts firmware version on offer for the key's lock. */
    private void offerFirmware(JSONObject key, String version) {
        JSONObject lock = server.locks.get(key.getString("lockId"));
        JSONObject firmware = new JSONObject(true);
        firmware.put("lockVersion", version);
        firmware.put("lockType", 1);
        firmware.put("needUpgrade", 2);
        lock.put("firmwareVo", firmware);
        lock.put("needUpgrade", "2");
    }

    @Test
    public void offeredFirmwareIsReportedInstalled() {
        JSONObject admin = server.addLock(login("13800000061"), "1", "a1b2c3d4e5f6", "前门");
        offerFirmware(admin, "1.2");
        UpdateFirmwareActivity screen = start(UpdateFirmwareActivity.class, "KeyModel", model(admin));
        assertEquals("当前版本：1.0", text(screen, R.id.tv_lock_version));
        assertEquals("最新版本：1.2", text(screen, R.id.tv_new_version));
        click(screen, R.id.tv_update);
        assertEquals("固件升级成功", toast());
        JSONObject lock = server.locks.get(admin.getString("lockId"));
        assertEquals("1.2", lock.getString("lockVersion"));
        assertEquals("1", lock.getString("needUpgrade"));
        assertFalse(lock.containsKey("firmwareVo"));
        assertEquals(108, events.get(0).getCode());
        assertTrue(screen.isFinishing());

        UpdateFirmwareActivity again = start(UpdateFirmwareActivity.class, "KeyModel", model(admin));
        assertEquals("当前版本：1.2", text(again, R.id.tv_lock_version));
        assertEquals("已是最新版本", text(again, R.id.tv_new_version));
        assertEquals(GONE, visibility(again, R.id.tv_update));
    }

    /** A keyboard password of the key's holder on its lock. */
    private void password(JSONObject key, String password, String keyStatus) {
        JSONObject pwd = new JSONObject(true);
        pwd.put("keybordKeyId", server.newId());
        pwd.put("lockId", key.getString("lockId"));
        pwd.put("userId", key.getString("userId"));
        pwd.put("nickName", "密码");
        pwd.put("keyPassword", password);
        pwd.put("keyType", "1");
        pwd.put("keyStatus", keyStatus);
        server.passwordKeys.computeIfAbsent(key.getString("lockId"), id -> new ArrayList<>()).add(pwd);
    }

    @Test
    public void aSharingUsersKeyShowsItsDetailsAndOpensItsScreens() {
        JSONObject admin = server.addLock(server.user("13800000071"), "1", "a1b2c3d4e5f6", "前门");
        JSONObject mine = share(admin, "13800000072", "2", "2", "2030-01-01 00:00", "2030-12-31 00:00");
        password(mine, "123456", "1");
        login("13800000072");
        KeyDetilesActivity screen = start(KeyDetilesActivity.class, "keyModel", model(mine));
        assertEquals("前门", text(screen, R.id.tv_lock_name));
        assertEquals("0071", text(screen, R.id.tv_lock_admin));
        assertEquals("13800000071", text(screen, R.id.tv_admin_phone));
        assertEquals("时限性", text(screen, R.id.tv_key_type));
        assertEquals("2030-12-31 00:00", text(screen, R.id.tv_key_end));
        assertEquals("123456", text(screen, R.id.tv_key_pwd));
        click(screen, R.id.tv_edite);
        Intent edit = nextStarted(screen);
        assertEquals(EditePwdKeyActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("123456", ((KeybordBean) edit.getSerializableExtra("keybordBean")).getKeyPassword());
        assertFalse(edit.getBooleanExtra("isAdmin", true));
        click(screen, R.id.btn_send_key);
        assertEquals(SendKeyTwoActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        click(screen, R.id.btn_key_list);
        Intent users = nextStarted(screen);
        assertEquals(PhoneSecondUserListActivity.class.getName(), users.getComponent().getClassName());
        assertEquals(mine.getString("userId"), users.getStringExtra("sendUserId"));
    }

    @Test
    public void aKeyThatMayNotShareHidesItsButtonsAndAPendingPasswordItsEditor() {
        JSONObject admin = server.addLock(server.user("13800000071"), "1", "a1b2c3d4e5f6", "前门");
        JSONObject mine = share(admin, "13800000072", "2", "1", "", "");
        mine.put("sendType", "0");
        password(mine, "123456", "4");
        login("13800000072");
        KeyDetilesActivity screen = start(KeyDetilesActivity.class, "keyModel", model(mine));
        assertEquals("永久性", text(screen, R.id.tv_key_type));
        assertEquals("待激活", text(screen, R.id.tv_key_pwd));
        assertEquals(GONE, visibility(screen, R.id.tv_edite));
        assertEquals(GONE, visibility(screen, R.id.btn_send_key));
        assertEquals(GONE, visibility(screen, R.id.btn_key_list));

        KeyDetilesActivity noPassword = start(KeyDetilesActivity.class, "keyModel", model(share(admin, "13800000073", "2", "1", "", "")));
        assertEquals(GONE, visibility(noPassword, R.id.ll_pwd));
    }
}
