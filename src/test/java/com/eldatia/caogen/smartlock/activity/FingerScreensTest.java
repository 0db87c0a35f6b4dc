/*
 * Exercises the fingerprint screens against a LockDevice and the test server. The add screen
 * validates a name and hands a KeyModel on to step two; step two binds the app's
 * BluetoothLeService and talks to the LockDevice once it advertises; the edit and manager screens
 * rename, delete and list the records. Every test first calls adminKey(), which creates the lock
 * on the server and fills the lock field that fingerOnServer() and editScreen() read. The
 * LockDevice is built with the same lock number and password as the key unless a test wants a
 * mismatch.
 */
package com.eldatia.caogen.smartlock.activity;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.ListView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.ScreenTest;
import com.eldatia.caogen.smartlock.bluetooth.BluetoothLeService;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.model.FingerModel;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import de.greenrobot.event.EventBus;
import lockdevice.LockDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Fingerprints: naming one, enrolling it on the lock stand-in over Bluetooth LE, syncing the lock's
 * records, renaming, deleting it from the lock and the server, and the key manager's fingerprint
 * list. DateUtil is instrumented so that its clock is the looper's.
 */
@Config(instrumentedPackages = "com.eldatia.caogen.smartlock.utils.DateUtil")
public class FingerScreensTest extends ScreenTest {
    /**
     * Shared by the server lock, the LockDevice and the edit screen's macAddress extra, so all
     * three refer to one lock.
     */
    private static final String LOCK_NUMBER = "a1b2c3d4e5f6";
    /**
     * Put into the key by adminKey() and given to the LockDevice; a device built with another
     * password is refused, as wrongLockPasswordIsRefusedAndCancelAsksFirst shows.
     */
    private static final String PASSWORD = "1234567890";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Server record of the lock created by adminKey(); it is null until that runs, so
     * fingerOnServer() and editScreen() need adminKey() first.
     */
    private JSONObject lock;

    /** The logged-in user's admin key of a new lock, as the key list hands it on. */
    private KeyModel adminKey() {
        JSONObject key = server.addLock(login("13800000005"), "1", LOCK_NUMBER, "前门");
        lock = server.locks.get(key.getString("lockId"));
        // The server's key JSON is written out and parsed again with fastjson to get the KeyModel
        // the screens take as an extra; its lock password is then overwritten so it matches
        // PASSWORD.
        KeyModel model = JSON.parseObject(server.keyModel(key).toJSONString(), KeyModel.class);
        model.setLockPassword(PASSWORD);
        return model;
    }

    private JSONObject fingerOnServer(String name, String slot) {
        // An ordered JSONObject keeps fields in insertion order. The record goes straight into the
        // server's list, with slot as the fingerprint's number on the lock (userLockId).
        JSONObject finger = new JSONObject(true);
        finger.put("fingerMarkKeyId", server.newId());
        finger.put("lockId", lock.getString("lockId"));
        finger.put("nickName", name);
        finger.put("userLockId", slot);
        server.fingerprints.add(finger);
        return finger;
    }

    /** Bluetooth on and the app's BluetoothLeService ready to be bound. */
    private void bluetoothOn() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // A real service instance is created and its binder registered, so a screen's bindService
        // call for BluetoothLeService is answered with it.
        BluetoothLeService service = Robolectric.buildService(BluetoothLeService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, BluetoothLeService.class),
                service.onBind(null));
    }

    /** Step two for a fingerprint of this name, with Bluetooth on or off as the screen opens. */
    private FingerAddTwoActivity stepTwo(KeyModel key, String name, boolean bluetooth) {
        // The service binding is set up with Bluetooth on, and only then is the adapter switched
        // to the requested state. Empty start and end times with key type 1 match what the add
        // screen passes in nameIsCheckedThenStepTwoStarts.
        bluetoothOn();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(bluetooth);
        return start(FingerAddTwoActivity.class, new Intent(app, FingerAddTwoActivity.class).putExtra("KeyModel", key)
                .putExtra("name", name).putExtra("startTime", "").putExtra("endTime", "").putExtra("keyType", "1"));
    }

    /**
     * Runs idle() the given number of times; tests use larger counts where the screen has to scan,
     * connect and exchange several frames with the lock.
     */
    private void idle(int seconds) {
        for (int i = 0; i < seconds; i++) {
            idle();
        }
    }

    /**
     * Presses the positive button of the most recent AlertDialog and lets the resulting work run.
     */
    private void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void nameIsCheckedThenStepTwoStarts() {
        KeyModel key = adminKey();
        FingerAddActivity screen = start(FingerAddActivity.class, new Intent(app, FingerAddActivity.class).putExtra("KeyModel", key));
        type(screen, R.id.tv_finger_name, "右手拇指");
        click(screen, R.id.tv_next);
        Intent next = nextStarted(screen);
        assertEquals(FingerAddTwoActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("右手拇指", next.getStringExtra("name"));
        // With no permission chosen, the key type passed on is 1.
        assertEquals("1", next.getStringExtra("keyType"));
        assertEquals(key.getLockId(), ((KeyModel) next.getSerializableExtra("KeyModel")).getLockId());
    }

    @Test
    public void badNamesAndTimesAreRefused() {
        KeyModel key = adminKey();
        fingerOnServer("左手", "1");
        FingerAddActivity screen = start(FingerAddActivity.class, new Intent(app, FingerAddActivity.class).putExtra("KeyModel", key));
        // A name of spaces counts as empty, so the name is trimmed before the check.
        type(screen, R.id.tv_finger_name, "  ");
        click(screen, R.id.tv_next);
        assertEquals("指纹名称不能为空！", toast());
        // Six characters are refused as too long.
        type(screen, R.id.tv_finger_name, "六个中文字符");
        click(screen, R.id.tv_next);
        assertEquals("指纹名称过长，请重新输入", toast());
        // A name already held by a fingerprint of this lock on the server is refused.
        type(screen, R.id.tv_finger_name, "左手");
        click(screen, R.id.tv_next);
        assertEquals("该指纹名称已存在", toast());

        type(screen, R.id.tv_finger_name, "右手");
        click(screen, R.id.rl_permission);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        assertEquals("时限", text(screen, R.id.tv_user_permission));
        click(screen, R.id.tv_next);
        assertEquals("结束时间不能为空！", toast());
        type(screen, R.id.tv_start_time, "");
        type(screen, R.id.tv_end_time, "2030-01-01 00:00");
        click(screen, R.id.tv_next);
        assertEquals("开始时间不能为空！", toast());
        // Equal start and end times are refused, so the start has to be strictly earlier.
        type(screen, R.id.tv_start_time, "2030-01-01 00:00");
        click(screen, R.id.tv_next);
        assertEquals("开始时间必须小于结束时间", toast());
        assertNull(nextStarted(screen));
    }

    @Test
    public void fingerprintIsEnrolledOnTheLockAndSaved() {
        KeyModel key = adminKey();
        LockDevice device = new LockDevice(LOCK_NUMBER, PASSWORD);
        // Slot 1 is taken on the lock, so the new fingerprint is expected in slot 2, and the
        // server record gets userLockId 2.
        device.enrol(1, "左手");
        FingerAddTwoActivity screen = stepTwo(key, "右手拇指", true);
        device.advertise();
        idle(6);
        assertEquals("完成", text(screen, R.id.tv_notice_one));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.tv_next).getVisibility());
        assertEquals("右手拇指", device.fingerprints().get(2));
        assertEquals(1, server.fingerprints.size());
        JSONObject finger = server.fingerprints.get(0);
        assertEquals("右手拇指", finger.getString("nickName"));
        assertEquals("2", finger.getString("userLockId"));
        assertEquals(lock.getString("lockId"), finger.getString("lockId"));
        assertEquals("1", finger.getString("keyType"));
        // Saving the record posts an event with code 107, which the manager screen reloads on in
        // the last test.
        assertEquals(107, events.get(0).getCode());
        click(screen, R.id.tv_next);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void lockRecordsThatDifferAreSyncedToTheServer() {
        KeyModel key = adminKey();
        // The server holds a slot 5 record the lock lacks, while the lock holds slot 3. After the
        // exchange the server keeps only the lock's record, so the sync replaces the list rather
        // than merging it.
        fingerOnServer("旧指纹", "5");
        LockDevice device = new LockDevice(LOCK_NUMBER, PASSWORD);
        device.enrol(3, "老王");
        FingerAddTwoActivity screen = stepTwo(key, "老王", true);
        device.advertise();
        idle(2);
        assertEquals("数据同步成功", toast());
        assertEquals(1, server.fingerprints.size());
        assertEquals("老王", server.fingerprints.get(0).getString("nickName"));
        assertEquals("3", server.fingerprints.get(0).getString("userLockId"));
        assertEquals(107, events.get(0).getCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aResumedScreenWritesEachFrameToTheLockOnce() {
        KeyModel key = adminKey();
        LockDevice device = new LockDevice(LOCK_NUMBER, PASSWORD);
        FingerAddTwoActivity screen = stepTwo(key, "右手拇指", true);
        // An extra resume before the lock advertises must not start a second exchange: each of the
        // two frame types counted below reaches the lock once.
        resume(screen);
        device.advertise();
        idle(6);
        assertEquals("完成", text(screen, R.id.tv_notice_one));
        assertEquals(1, device.heard(0x21));
        assertEquals(1, device.heard(0x22));
    }

    @Test
    public void aSyncPacketWhoseThirdByteIs0x24IsNoEnrolment() {
        KeyModel key = adminKey();
        LockDevice device = new LockDevice(LOCK_NUMBER, PASSWORD);
        // The name contains '$', byte 0x24 in ASCII, the value the test name refers to. The screen
        // still treats the lock's reply as a sync and finishes with the sync toast instead of
        // enrolling.
        device.enrol(3, "A$");
        FingerAddTwoActivity screen = stepTwo(key, "A$", true);
        // The screen waits five rounds before the lock starts advertising.
        idle(5);
        device.advertise();
        idle(2);
        assertEquals("数据同步成功", toast());
        assertEquals(1, server.fingerprints.size());
        assertEquals("3", server.fingerprints.get(0).getString("userLockId"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void theScanStartsWhenBluetoothIsTurnedOn() {
        KeyModel key = adminKey();
        LockDevice device = new LockDevice(LOCK_NUMBER, PASSWORD);
        FingerAddTwoActivity screen = stepTwo(key, "右手拇指", false);
        // The screen opens with the adapter off. The state-change broadcast, delivered when the
        // main looper idles, makes it announce Bluetooth and start the scan, after which enrolment
        // completes as usual.
        idle(2);
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("蓝牙已开启", toast());
        device.advertise();
        idle(6);
        assertEquals("完成", text(screen, R.id.tv_notice_one));
    }

    @Test
    public void wrongLockPasswordIsRefusedAndCancelAsksFirst() {
        KeyModel key = adminKey();
        // The device is built with a password other than the key's, so the exchange is refused:
        // nothing is enrolled on the lock or saved on the server.
        LockDevice device = new LockDevice(LOCK_NUMBER, "0987654321");
        FingerAddTwoActivity screen = stepTwo(key, "右手拇指", true);
        device.advertise();
        idle(6);
        assertEquals("钥匙不匹配", toast());
        assertTrue(device.fingerprints().isEmpty());
        assertTrue(server.fingerprints.isEmpty());
        // Cancel does not leave at once; the screen finishes only after the confirmation dialog is
        // accepted.
        click(screen, R.id.tv_cancle);
        assertFalse(screen.isFinishing());
        confirm();
        assertTrue(screen.isFinishing());
    }

    private FingerEditeActivity editScreen(JSONObject finger) {
        // The edit screen takes the fingerprint as a FingerModel parsed from the server record,
        // plus the lock password, the lock number as macAddress and the lock id.
        return start(FingerEditeActivity.class, new Intent(app, FingerEditeActivity.class)
                .putExtra("FingerModel", JSON.parseObject(finger.toJSONString(), FingerModel.class))
                .putExtra("lockPassword", PASSWORD).putExtra("macAddress", LOCK_NUMBER)
                .putExtra("LockId", lock.getString("lockId")));
    }

    @Test
    public void fingerprintIsRenamed() {
        adminKey();
        JSONObject finger = fingerOnServer("右手拇指", "1");
        fingerOnServer("左手", "2");
        FingerEditeActivity screen = editScreen(finger);
        assertEquals("右手拇指", text(screen, R.id.et_finger_name));
        // A single space counts as empty.
        type(screen, R.id.et_finger_name, " ");
        click(screen, R.id.tv_submit);
        assertEquals("指纹名称不能为空！", toast());
        type(screen, R.id.et_finger_name, "左手");
        click(screen, R.id.tv_submit);
        assertEquals("该指纹名称已存在", toast());
        type(screen, R.id.et_finger_name, "右手食指");
        click(screen, R.id.tv_submit);
        assertEquals("修改成功", toast());
        // The server record object is updated in place, so the held reference shows the new name.
        assertEquals("右手食指", finger.getString("nickName"));
        assertEquals(107, events.get(0).getCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void fingerprintIsDeletedFromTheLockThenFromTheServer() {
        adminKey();
        LockDevice device = new LockDevice(LOCK_NUMBER, PASSWORD);
        device.enrol(1, "右手拇指");
        device.enrol(2, "左手");
        bluetoothOn();
        FingerEditeActivity screen = editScreen(fingerOnServer("右手拇指", "1"));
        click(screen, R.id.tv_delete);
        // Pressing delete only asks; the record stays until the dialog is confirmed and the lock
        // has answered.
        assertEquals(1, server.fingerprints.size());
        confirm();
        device.advertise();
        idle(2);
        assertEquals("删除成功", toast());
        assertTrue(server.fingerprints.isEmpty());
        // Only slot 2 remains on the lock.
        assertEquals("[2]", device.fingerprints().keySet().toString());
        assertEquals(107, events.get(0).getCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void serverKeepsTheFingerprintWhenTheLockIsOutOfReachOrLacksIt() {
        adminKey();
        LockDevice device = new LockDevice(LOCK_NUMBER, PASSWORD);
        bluetoothOn();
        FingerEditeActivity screen = editScreen(fingerOnServer("右手拇指", "1"));
        click(screen, R.id.tv_delete);
        confirm();
        // With the lock never advertising, sixteen rounds end in the communication-error toast.
        idle(16);
        assertEquals("锁通讯出错，请激活锁后重试", toast());
        click(screen, R.id.tv_delete);
        confirm();
        // The second try reaches the lock, which has no slot 1, and the lock's refusal is shown.
        // In both cases the server keeps its record and the screen stays open.
        device.advertise();
        idle(2);
        assertEquals("指定的编号无效", toast());
        assertEquals(1, server.fingerprints.size());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void keyManagersFingerprintScreenListsAddsAndOpensTheLocksFingerprints() {
        KeyModel key = adminKey();
        fingerOnServer("右手拇指", "1");
        // The manager reads its key from the keyModel extra and passes it on in the intent that
        // the fingerprint button starts.
        KeyManagerActivity manager = start(KeyManagerActivity.class, new Intent(app, KeyManagerActivity.class).putExtra("keyModel", key));
        click(manager, R.id.tv_manager_finger);
        FingerManangerActivity screen = start(FingerManangerActivity.class, nextStarted(manager));
        ListView list = (ListView) screen.findViewById(R.id.lv_finger);
        assertEquals(1, list.getAdapter().getCount());
        fingerOnServer("左手", "2");
        // Posting code 107 makes the open list reload from the server, picking up the second
        // record.
        EventBus.getDefault().post(new EventBusBean(107, ""));
        idle();
        assertEquals(2, list.getAdapter().getCount());
        // Position 1 holds the second record added on the server, and its edit intent carries the
        // lock number and password.
        list.performItemClick(null, 1, 1);
        Intent edit = nextStarted(screen);
        assertEquals("左手", ((FingerModel) edit.getSerializableExtra("FingerModel")).getNickName());
        assertEquals(LOCK_NUMBER, edit.getStringExtra("macAddress"));
        assertEquals(PASSWORD, edit.getStringExtra("lockPassword"));
        click(screen, R.id.tv_add_finger);
        assertEquals(FingerAddActivity.class.getName(), nextStarted(screen).getComponent().getClassName());

        // With the lock's energy set to 10, the add button shows the low-battery toast and starts
        // no screen.
        key.setLockEnergy("10");
        FingerManangerActivity low = start(FingerManangerActivity.class, new Intent(app, FingerManangerActivity.class).putExtra("KeyModel", key));
        click(low, R.id.tv_add_finger);
        assertEquals("锁电量不足,请更换电池", toast());
        assertNull(nextStarted(low));
    }
}
