package com.eldatia.caogen.smartlock.activity;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.R;

import org.junit.Test;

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
}
