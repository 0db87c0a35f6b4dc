/*
 * Tests the screens for one lock: the firmware upgrade, the key details, the lock details with its
 * key-list and lock-information pages, and the key manager. Each test first seeds the fake
 * server's lock, password, share and fingerprint records through the private helpers. It then
 * starts a screen with a model of the key and checks the rendered texts, visibilities, toasts,
 * started intents and posted EventBus codes. Records seeded before a screen starts are loaded with
 * it. Records added later show up only after the matching EventBus code is posted, as the reload
 * test does with 105 and 107.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.graphics.Color;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.bluetooth.model.KeybordBean;
import com.eldatia.caogen.smartlock.fragment.KeyListFragment;
import com.eldatia.caogen.smartlock.fragment.LockInformationFragment;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.model.FingerModel;

import org.junit.Test;

import java.util.ArrayList;

import de.greenrobot.event.EventBus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** One lock: its details with the key list and the lock information, firmware, keys' screens. */
public class LockDetailsScreensTest extends KeyScreenTest {

    /** Puts firmware version on offer for the key's lock. */
    private void offerFirmware(JSONObject key, String version) {
        // The lock's server record is changed in place, so the key's lock must already exist; on a
        // missing lock id, get returns null and the later puts throw.
        JSONObject lock = server.locks.get(key.getString("lockId"));
        // The true argument makes fastjson keep insertion order. The offer carries needUpgrade as
        // the number 2, while the lock record gets the string "2"; after the upgrade the test
        // expects the lock's value to read "1".
        JSONObject firmware = new JSONObject(true);
        firmware.put("lockVersion", version);
        firmware.put("lockType", 1);
        firmware.put("needUpgrade", 2);
        lock.put("firmwareVo", firmware);
        lock.put("needUpgrade", "2");
    }

    @Test
    public void offeredFirmwareIsReportedInstalled() {
        // The seeded lock is expected to report version 1.0 before any upgrade, which the first
        // assertion relies on.
        JSONObject admin = lock(login("13800000061"));
        offerFirmware(admin, "1.2");
        UpdateFirmwareActivity screen = start(UpdateFirmwareActivity.class, "KeyModel", model(admin));
        assertEquals("当前版本：1.0", text(screen, R.id.tv_lock_version));
        assertEquals("最新版本：1.2", text(screen, R.id.tv_new_version));
        // One tap is expected to do all of the following: the server lock gets the offered
        // version, needUpgrade drops to "1" and the offer is removed. Event 108 is also posted as
        // the first recorded event, and the screen finishes.
        click(screen, R.id.tv_update);
        assertEquals("固件升级成功", toast());
        JSONObject lock = server.locks.get(admin.getString("lockId"));
        assertEquals("1.2", lock.getString("lockVersion"));
        assertEquals("1", lock.getString("needUpgrade"));
        assertFalse(lock.containsKey("firmwareVo"));
        assertEquals(108, events.get(0).getCode());
        assertTrue(screen.isFinishing());

        // A fresh screen for the same key must show 1.2 and hide the update button, so its state
        // comes from the upgraded server lock and not from the earlier offer.
        UpdateFirmwareActivity again = start(UpdateFirmwareActivity.class, "KeyModel", model(admin));
        assertEquals("当前版本：1.2", text(again, R.id.tv_lock_version));
        assertEquals("已是最新版本", text(again, R.id.tv_new_version));
        assertEquals(GONE, visibility(again, R.id.tv_update));
    }

    /** A keyboard password of the key's holder on its lock. */
    private void password(JSONObject key, String password, String keyStatus) {
        // Status "1" shows the password itself, while status "4" shows it as pending activation,
        // as the details tests assert; keyType is always "1" here.
        JSONObject pwd = new JSONObject(true);
        pwd.put("keybordKeyId", server.newId());
        pwd.put("lockId", key.getString("lockId"));
        pwd.put("userId", key.getString("userId"));
        pwd.put("nickName", "密码");
        pwd.put("keyPassword", password);
        pwd.put("keyType", "1");
        pwd.put("keyStatus", keyStatus);
        // Passwords are grouped per lock id, and computeIfAbsent creates the list on first use, so
        // several passwords can be added to one lock.
        server.passwordKeys.computeIfAbsent(key.getString("lockId"), id -> new ArrayList<>()).add(pwd);
    }

    @Test
    public void aSharingUsersKeyShowsItsDetailsAndOpensItsScreens() {
        // The admin is only created, not logged in; the session belongs to the sharing user, who
        // logs in before the screen starts. In share, the third argument picks the role ("2"
        // privileged, "3" ordinary) and the fourth the key type ("1" permanent, "2" time-limited,
        // "3" one-time), going by the labels asserted in these tests.
        JSONObject admin = lock(server.user("13800000071"));
        JSONObject mine = share(admin, "13800000072", "2", "2", "2030-01-01 00:00", "2030-12-31 00:00");
        password(mine, "123456", "1");
        login("13800000072");
        KeyDetilesActivity screen = start(KeyDetilesActivity.class, "keyModel", model(mine));
        assertEquals("前门", text(screen, R.id.tv_lock_name));
        // The admin's shown name is the last four digits of the mobile: "13800000071" gives
        // "0071".
        assertEquals("0071", text(screen, R.id.tv_lock_admin));
        assertEquals("时限性", text(screen, R.id.tv_key_type));
        assertEquals("123456", text(screen, R.id.tv_key_pwd));
        click(screen, R.id.tv_edite);
        Intent edit = opened(screen, EditePwdKeyActivity.class);
        assertEquals("123456", ((KeybordBean) edit.getSerializableExtra("keybordBean")).getKeyPassword());
        // The default of true makes this fail if the extra is missing, so it proves the screen
        // sends false for a non-admin holder.
        assertFalse(edit.getBooleanExtra("isAdmin", true));
        click(screen, R.id.btn_send_key);
        opened(screen, SendKeyTwoActivity.class);
        click(screen, R.id.btn_key_list);
        Intent users = opened(screen, PhoneSecondUserListActivity.class);
        // The user list is opened for the key holder's own id, listing whom this key was shared
        // to.
        assertEquals(mine.getString("userId"), users.getStringExtra("sendUserId"));
    }

    @Test
    public void aKeyThatMayNotShareHidesItsButtonsAndAPendingPasswordItsEditor() {
        JSONObject admin = lock(server.user("13800000071"));
        // sendType "0" is what hides the send and user-list buttons. The password with status "4"
        // reads as pending activation, and its edit link is hidden.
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

        // A key whose holder has no password at all hides the whole password row. Here the holder
        // is a third user, even though the session is still the second user's.
        KeyDetilesActivity noPassword = start(KeyDetilesActivity.class, "keyModel", model(share(admin, "13800000073", "2", "1", "", "")));
        assertEquals(GONE, visibility(noPassword, R.id.ll_pwd));
    }

    /**
     * The idle lets the pager's fragments create their views and finish their first loads before
     * callers read them.
     */
    private LockDetilesActivity details(JSONObject key) {
        LockDetilesActivity screen = start(LockDetilesActivity.class, "KeyModel", model(key));
        idle();
        return screen;
    }

    /** The view of the screen's page of that type. */
    private View page(LockDetilesActivity screen, Class<? extends Fragment> type) {
        // Returns the view of the first fragment of the given type, or null if none is attached;
        // callers dereference the result, so a missing page fails with a NullPointerException.
        for (Fragment fragment : screen.getSupportFragmentManager().getFragments()) {
            if (type.isInstance(fragment)) {
                return fragment.getView();
            }
        }
        return null;
    }

    /**
     * Reads the text of a view inside a fragment page rather than inside the activity.
     */
    private String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /**
     * Fingerprints live in one shared list and are tied to a lock only by lockId, so the key-list
     * page must filter by lock.
     */
    private void finger(JSONObject key, String nickName) {
        JSONObject finger = new JSONObject(true);
        finger.put("fingerMarkKeyId", server.newId());
        finger.put("lockId", key.getString("lockId"));
        finger.put("nickName", nickName);
        server.fingerprints.add(finger);
    }

    @Test
    public void lockDetailsKeepTabsAndPagesInStepAndOpenHistoryAndSendKey() {
        JSONObject admin = lock(login("13800000081"));
        LockDetilesActivity screen = details(admin);
        assertEquals("前门", text(screen, R.id.head_title));
        assertEquals(VISIBLE, visibility(screen, R.id.head_history_key));
        assertEquals(VISIBLE, visibility(screen, R.id.tv_send_key));
        ViewPager pager = (ViewPager) screen.findViewById(R.id.viewpager);
        // Tabs and pager must stay in step both ways. The second radio button moves the pager to
        // index 1 and shows the right bottom bar. The left bar becomes INVISIBLE, not GONE, so it
        // keeps its space.
        click(screen, R.id.rb_two);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(VISIBLE, visibility(screen, R.id.rl_bottom_right));
        assertEquals(View.INVISIBLE, visibility(screen, R.id.rl_bottom_left));
        // Moving the pager back must re-check the first radio button.
        pager.setCurrentItem(0);
        idle();
        assertTrue(((RadioButton) screen.findViewById(R.id.rb_one)).isChecked());

        click(screen, R.id.head_history_key);
        Intent history = opened(screen, HistoryKeyActivity.class);
        // History receives the extra under "KeyModel" while send-key uses "keyModel"; the keys
        // differ in case.
        assertEquals(admin.getString("lockId"), ((KeyModel) history.getSerializableExtra("KeyModel")).getLockId());
        click(screen, R.id.tv_send_key);
        Intent send = opened(screen, SendKeyActivity.class);
        assertEquals(admin.getString("keyId"), ((KeyModel) send.getSerializableExtra("keyModel")).getKeyId());
    }

    @Test
    public void sendAndHistoryButtonsShowByTheKeysRoleAndStatus() {
        JSONObject admin = lock(server.user("13800000081"));
        // A frozen key (keyStatus "2") hides sending but still shows the history button.
        JSONObject frozen = share(admin, "13800000082", "2", "1", "", "");
        frozen.put("keyStatus", "2");
        login("13800000082");
        LockDetilesActivity screen = details(frozen);
        assertEquals(GONE, visibility(screen, R.id.tv_send_key));
        assertEquals(VISIBLE, visibility(screen, R.id.head_history_key));

        // A one-time ordinary key shared onward from the frozen key hides both buttons once
        // sendType is "0" and keyStatus is "4". Its page labels read ordinary user, one-time and
        // not yet in effect.
        JSONObject once = share(frozen, "13800000083", "3", "3", "", "");
        once.put("sendType", "0");
        once.put("keyStatus", "4");
        login("13800000083");
        LockDetilesActivity other = details(once);
        assertEquals(GONE, visibility(other, R.id.tv_send_key));
        assertEquals(GONE, visibility(other, R.id.head_history_key));
        assertEquals("普通用户", text(page(other, KeyListFragment.class), R.id.tv_lock_type));
        assertEquals("一次性", text(page(other, KeyListFragment.class), R.id.blue_key_type));
        assertEquals("未生效", text(page(other, KeyListFragment.class), R.id.blue_status));
    }

    @Test
    public void adminsKeyListShowsHolderTabsUsersAndFingerprintsAndOpensTheirEditors() {
        JSONObject admin = lock(login("13800000084"));
        share(admin, "13900000001", "2", "1", "", "");
        // Rows follow the order of sharing, so row 1 is this time-limited key, frozen through
        // keyStatus "2".
        share(admin, "13900000002", "2", "2", "2030-01-01 00:00", "2030-12-31 00:00").put("keyStatus", "2");
        finger(admin, "右手食指");
        LockDetilesActivity screen = details(admin);
        View keys = page(screen, KeyListFragment.class);
        assertEquals("0084", text(keys, R.id.tv_lock_name));
        assertEquals("管理员", text(keys, R.id.tv_lock_type));
        assertEquals("永久", text(keys, R.id.blue_key_type));
        assertEquals("使用中", text(keys, R.id.blue_status));
        // An admin sees both the password tab and the fingerprint tab; the sharing-user test shows
        // only the password tab.
        assertEquals(VISIBLE, visibility(keys, R.id.rb_two));
        assertEquals(VISIBLE, visibility(keys, R.id.rb_three));
        RecyclerView users = (RecyclerView) keys.findViewById(R.id.rl_view);
        assertEquals(2, users.getAdapter().getItemCount());
        assertEquals("时限", row(users, 1, R.id.tv_key_type));
        assertEquals("冻结", row(users, 1, R.id.tv_key_status));

        // The fingerprint tab swaps the fingerprint manager in and the bluetooth key list out.
        keys.findViewById(R.id.rb_three).performClick();
        assertEquals(VISIBLE, visibility(keys, R.id.ll_finger_manager));
        assertEquals(GONE, visibility(keys, R.id.ll_bluetooth_key));
        RecyclerView fingers = (RecyclerView) keys.findViewById(R.id.rv_finger);
        assertEquals("右手食指", row(fingers, 0, R.id.tv_finger_name));
        // Tapping a user row opens that user's editor with the key model of that row, identified
        // here by its mobile.
        users.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent edit = opened(screen, PhoneSecondUserEditeActivity.class);
        assertEquals("13900000002", ((KeyModel) edit.getSerializableExtra("keyModel")).getUserMobile());
        fingers.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent finger = opened(screen, FingerEditeActivity.class);
        assertEquals("右手食指", ((FingerModel) finger.getSerializableExtra("FingerModel")).getNickName());
        assertEquals(admin.getString("lockId"), finger.getStringExtra("LockId"));
        idle();
        keys.findViewById(R.id.tv_add_finger).performClick();
        opened(screen, FingerAddActivity.class);
    }

    @Test
    public void sharingUsersKeyListShowsItsDatesPasswordTabAndSubUsers() {
        JSONObject admin = lock(server.user("13800000085"));
        JSONObject mine = share(admin, "13800000086", "2", "2", "2030-01-01 00:00", "2030-12-31 00:00");
        password(mine, "123456", "1");
        // A sub-user shared from this key appears in this key's user list, so the holder sees one
        // row.
        share(mine, "13900000003", "3", "3", "", "");
        login("13800000086");
        LockDetilesActivity screen = details(mine);
        View keys = page(screen, KeyListFragment.class);
        assertEquals("特权用户", text(keys, R.id.tv_lock_type));
        assertEquals("时限", text(keys, R.id.blue_key_type));
        assertEquals(VISIBLE, visibility(keys, R.id.ll_blue_date));
        // A time-limited key shows its date row with the end date as it was given to share.
        assertEquals("2030-12-31 00:00", text(keys, R.id.blue_end));
        assertEquals(VISIBLE, visibility(keys, R.id.rb_two));
        assertEquals(GONE, visibility(keys, R.id.rb_three));
        // On this page, a password with status "1" reads as auto-activated on opening, not as its
        // digits. Tapping it opens the editor flagged as the gate password.
        assertEquals("开门自动激活密码", text(keys, R.id.pwd_password));
        RecyclerView users = (RecyclerView) keys.findViewById(R.id.rl_view);
        assertEquals(1, users.getAdapter().getItemCount());
        assertEquals("一次性", row(users, 0, R.id.tv_key_type));

        keys.findViewById(R.id.rb_two).performClick();
        assertEquals(VISIBLE, visibility(keys, R.id.ll_pwd_key));
        keys.findViewById(R.id.pwd_password).performClick();
        Intent edit = opened(screen, EditePwdKeyActivity.class);
        assertTrue(edit.getBooleanExtra("isGatePwd", false));
    }

    @Test
    public void eventsReloadUsersAndFingerprintsAndRenameAndRepassword() {
        JSONObject admin = lock(login("13800000087"));
        password(admin, "12345678", "1");
        LockDetilesActivity screen = details(admin);
        View keys = page(screen, KeyListFragment.class);
        RecyclerView users = (RecyclerView) keys.findViewById(R.id.rl_view);
        RecyclerView fingers = (RecyclerView) keys.findViewById(R.id.rv_finger);
        // No users and no fingerprints exist at first, so both adapters start empty.
        assertEquals(0, users.getAdapter().getItemCount());
        assertEquals("12345678", text(keys, R.id.pwd_password));

        share(admin, "13900000001", "2", "1", "", "");
        finger(admin, "左手拇指");
        // Code 105 reloads the user list and 107 the fingerprints; each needs the idle to finish
        // its reload.
        EventBus.getDefault().post(new EventBusBean(105, "发送钥匙"));
        EventBus.getDefault().post(new EventBusBean(107, ""));
        idle();
        assertEquals(1, users.getAdapter().getItemCount());
        assertEquals(1, fingers.getAdapter().getItemCount());
        // Code 104 sets the password text straight from its payload, with no reload, so no idle is
        // needed.
        EventBus.getDefault().post(new EventBusBean(104, "87654321"));
        assertEquals("87654321", text(keys, R.id.pwd_password));
        for (Fragment info : screen.getSupportFragmentManager().getFragments()) {
            if (info instanceof LockInformationFragment) { // its view is made again, as after a back-stack return
                screen.getSupportFragmentManager().beginTransaction().detach(info).commitNow();
                screen.getSupportFragmentManager().beginTransaction().attach(info).commitNow();
            }
        }
        // Code 100 carries the new lock name, and both the title and the recreated information
        // page must show it.
        EventBus.getDefault().post(new EventBusBean(100, "后门"));
        assertEquals("后门", text(screen, R.id.head_title));
        assertEquals("后门", text(page(screen, LockInformationFragment.class), R.id.tv_lock_name));
    }

    @Test
    public void lockInformationShowsBatteryAndUpgradeAndOpensItsScreens() {
        JSONObject admin = lock(login("13800000088"));
        offerFirmware(admin, "1.2");
        LockDetilesActivity screen = details(admin);
        View info = page(screen, LockInformationFragment.class);
        assertEquals("前门", text(info, R.id.tv_lock_name));
        // Full battery at 100% is drawn in the green #27ae60.
        assertEquals("100%", text(info, R.id.tv_lock_power));
        assertEquals(Color.parseColor("#27ae60"), ((TextView) info.findViewById(R.id.tv_lock_power)).getCurrentTextColor());
        assertEquals(VISIBLE, visibility(info, R.id.update_layout));
        assertEquals(VISIBLE, visibility(info, R.id.is_update));
        info.findViewById(R.id.rl_lock_name).performClick();
        Intent rename = opened(screen, EditLockNameActivity.class);
        assertEquals("前门", rename.getStringExtra("lockName"));
        info.findViewById(R.id.tv_open_lock_history).performClick();
        // Only the LockId extra of the started intent is checked, not its target class.
        assertEquals(admin.getString("lockId"), nextStarted(screen).getStringExtra("LockId"));
        info.findViewById(R.id.tv_update).performClick();
        Intent upgrade = opened(screen, UpdateFirmwareActivity.class);
        // The firmware offer reaches the upgrade screen through the key model's firmwareVo.
        assertEquals("1.2", ((KeyModel) upgrade.getSerializableExtra("KeyModel")).getFirmwareVo().getLockVersion());
        // Event 108 hides the upgrade marker on the information page.
        EventBus.getDefault().post(new EventBusBean(108, "1.2"));
        assertEquals(GONE, visibility(info, R.id.is_update));

        JSONObject user = share(admin, "13800000089", "2", "1", "", "");
        // The energy is changed after the share but before the details start, so the new value is
        // loaded on start. A 20% charge is drawn in the yellow #f1c40f.
        server.locks.get(admin.getString("lockId")).put("lockEnergy", "20");
        login("13800000089");
        View userInfo = page(details(user), LockInformationFragment.class);
        assertEquals(Color.parseColor("#f1c40f"), ((TextView) userInfo.findViewById(R.id.tv_lock_power)).getCurrentTextColor());
        // A sharing user gets no upgrade row, and the lock-name row has no click listener, so it
        // cannot be renamed.
        assertEquals(GONE, visibility(userInfo, R.id.update_layout));
        assertFalse(userInfo.findViewById(R.id.rl_lock_name).hasOnClickListeners());
    }

    @Test
    public void keyManagerOpensRenameWithTheNameAndHistoryForTheLock() {
        JSONObject admin = lock(login("13800000090"));
        KeyManagerActivity screen = start(KeyManagerActivity.class, "keyModel", model(admin));
        click(screen, R.id.tv_edit_key_name);
        // The rename screen is started from the intent the manager actually sent, proving that
        // intent carries the current name into the edit field.
        EditLockNameActivity rename = start(EditLockNameActivity.class, nextStarted(screen));
        assertEquals("前门", text(rename, R.id.et_edit_name));
        click(screen, R.id.tv_open_lock_history);
        Intent history = opened(screen, OpenLockHistoryActivity.class);
        assertEquals(admin.getString("lockId"), history.getStringExtra("LockId"));
    }
}
