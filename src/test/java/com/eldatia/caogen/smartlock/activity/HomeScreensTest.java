/*
 * Exercises MainActivity and LockListActivity against the shared fake server, running the main
 * looper with idle() after each action and reading the started activities through nextStarted.
 * home() starts MainActivity and consumes its first started intent, so later nextStarted calls see
 * only what a test triggers. The tests cover the drawer menu and back key, the banner's key cards
 * built with onCreateItemView, unread messages, the version dialog, uploading open records cached
 * in the local DAO, the home-key broadcast and the lock list. Two tests rename a lock on
 * EditLockNameActivity and resume a screen to check that it reloads from the server.
 */
package com.eldatia.caogen.smartlock.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.MyApplication;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.ScreenTest;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;
import com.eldatia.caogen.smartlock.gesturelibrary.enums.LockMode;
import com.eldatia.caogen.smartlock.model.OpenHistoryBean;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;
import com.eldatia.caogen.smartlock.utils.ui.HomeBanner;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The home screen: drawer, key cards, opening locks, messages, version check, cached records, home key; the lock list. */
public class HomeScreensTest extends ScreenTest {

    private MainActivity home() {
        MainActivity screen = start(MainActivity.class);
        // Lets the startup requests to the fake server complete before the screen is inspected.
        idle();
        nextStarted(screen); // the permissions request
        return screen;
    }

    private String started(android.app.Activity screen) {
        // Throws if nothing was started, so each call also asserts that an activity was launched.
        return nextStarted(screen).getComponent().getClassName();
    }

    @Test
    public void drawerShowsTheUserAndOpensItsScreens() {
        login("13800000051");
        MainActivity screen = home();
        assertEquals("0051", text(screen, R.id.tv_user_name));
        // The first launch shows the tip fragment and saves is_home_tip, which is why a later
        // home() finds no tip.
        assertNotNull(screen.getFragmentManager().findFragmentByTag("tip"));
        assertEquals("true", preference("is_home_tip"));
        click(screen, R.id.iv_home_menu);
        DrawerLayout drawer = screen.findViewById(R.id.drawerlayout);
        drawer.computeScroll(); // a frame drawn after the slide's time
        idle();
        assertTrue(drawer.isDrawerOpen(Gravity.LEFT));
        ListView menu = screen.findViewById(R.id.menu_list);
        Class<?>[] opens = {UserDataActivity.class, LockListActivity.class, MyGateWayListActivity.class, SettingActivity.class};
        // The first four menu rows map, in order, to these screens. Each click passes its row
        // index as both position and id.
        for (int i = 0; i < opens.length; i++) {
            menu.performItemClick(menu.getChildAt(i), i, i);
            idle();
            assertEquals(opens[i].getName(), started(screen));
        }
        // While the drawer is open, back only closes it. The next back shows the exit toast and
        // still does not finish, so a further press is needed to leave.
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idle();
        drawer.computeScroll();
        idle();
        assertFalse(drawer.isDrawerOpen(Gravity.LEFT));
        assertFalse(screen.isFinishing());
        screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("再按一次退出程序", toast());
        assertFalse(screen.isFinishing());
        // the tip shows once
        assertNull(home().getFragmentManager().findFragmentByTag("tip"));
    }

    @Test
    public void refusedPermissionsCloseHome() {
        login("13800000052");
        MainActivity screen = home();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(100, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));
        // A single denied result under request code 100 is enough for home to toast and finish.
        screen.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("获取权限失败", toast());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cardsShowKeysInUseAndTheirDoorsOpenTheLocks() {
        JSONObject user = login("13800000053");
        JSONObject front = server.addLock(user, "1", "a1b2c3d4e5f6", "前门");
        JSONObject garage = server.addLock(user, "4", "a1b2c3d4e5f7", "车库");
        // The third key's status is set to 2, and the banner shows only the first two locks
        // followed by the add card.
        server.addLock(user, "1", "a1b2c3d4e5f8", "仓库").put("keyStatus", "2");
        MainActivity screen = home();
        HomeBanner banner = screen.findViewById(R.id.home_banner);
        String[] names = {"前门", "车库", "添加常用门锁"};
        for (int i = 0; i < names.length; i++) {
            // Card 2 is the trailing add card. Its door button opens AddDeviceActivity instead of
            // recording an opening.
            View card = banner.onCreateItemView(i);
            assertEquals(names[i], ((TextView) card.findViewById(R.id.tv_lock_name)).getText().toString());
            card.findViewById(R.id.iv_open_door).performClick();
            idle();
        }
        assertEquals("开锁成功", toast());
        // One opening record per lock card, in card order. Each record carries the user's id.
        assertEquals(2, server.records.size());
        assertEquals(front.getString("lockId"), server.records.get(0).getString("lockId"));
        assertEquals(garage.getString("lockId"), server.records.get(1).getString("lockId"));
        assertEquals(user.getString("userId"), server.records.get(1).getString("userId"));
        assertEquals(AddDeviceActivity.class.getName(), started(screen));
        front.put("keyType", "2"); // a timed key whose period has ended
        front.put("endTime", "2020-02-01 00:00");
        banner.onCreateItemView(0).findViewById(R.id.iv_open_door).performClick();
        idle();
        // Outside its valid period the key is refused with a toast, and no record is added, so the
        // count stays at 2.
        assertEquals("不在钥匙有效期内，无法开锁", toast());
        assertEquals(2, server.records.size());
        View card = banner.onCreateItemView(0);
        card.findViewById(R.id.tv_key_history).performClick();
        idle();
        // The history link passes the lock id under the key "LockId", while the details link
        // passes the whole KeyModel.
        assertEquals(front.getString("lockId"), nextStarted(screen).getStringExtra("LockId"));
        card.findViewById(R.id.tv_key_detiles).performClick();
        Intent details = nextStarted(screen);
        assertEquals(LockDetilesActivity.class.getName(), details.getComponent().getClassName());
        assertEquals("前门", ((KeyModel) details.getSerializableExtra("KeyModel")).getLockName());
    }

    /** Renames the key's lock on its rename screen. */
    private void rename(JSONObject key, String name) {
        // Starts with an empty name extra. Submitting sends the typed name to the fake server,
        // where a reload picks it up.
        EditLockNameActivity screen = start(EditLockNameActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditLockNameActivity.class)
                .putExtra("lockId", key.getString("lockId")).putExtra("lockName", ""));
        type(screen, R.id.et_edit_name, name);
        click(screen, R.id.tv_submit);
    }

    @Test
    public void unreadCountOpensMessagesAndCardsReloadWhenHomeIsShownAgain() {
        JSONObject user = login("13800000054");
        server.addNews(user, "您收到一把钥匙");
        JSONObject key = server.addLock(user, "1", "a1b2c3d4e5f6", "前门");
        MainActivity screen = home();
        // One news item gives an unread count of 1.
        assertEquals("1", text(screen, R.id.tv_unread_num));
        click(screen, R.id.rl_message);
        assertEquals(MyMessageActivity.class.getName(), started(screen));
        rename(key, "后门");
        // Resuming makes home reload the cards, so card 0 shows the new name.
        resume(screen);
        assertEquals("后门", ((TextView) ((HomeBanner) screen.findViewById(R.id.home_banner)).onCreateItemView(0)
                .findViewById(R.id.tv_lock_name)).getText().toString());
    }

    @Test
    public void updateDialogShowsOnlyForANewerVersion() {
        login("13800000055");
        // Marking the tip as shown keeps it from opening next to the update dialog.
        new SharedPerefercesUtil(RuntimeEnvironment.getApplication()).saveParam("is_home_tip", true);
        // A versionOrder of 1 brings no dialog; raising it to 2 does.
        server.appVersion.put("versionOrder", 1);
        home();
        assertNull(ShadowDialog.getLatestDialog());
        server.appVersion.put("versionOrder", 2);
        server.appVersion.put("url", "https://www.smartlock.example/app.apk");
        MainActivity screen = home();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("更新提示", ((TextView) dialog.findViewById(android.support.v7.appcompat.R.id.alertTitle)).getText().toString());
        // Declining the update finishes home.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void cachedOpenRecordsAreUploadedThenCleared() {
        JSONObject user = login("13800000056");
        JSONObject front = server.addLock(user, "1", "a1b2c3d4e5f6", "前门");
        // The first cached entry holds two comma-separated times and the second holds one, so the
        // upload produces three records. The last record takes the second entry's time.
        for (String data : new String[]{"2026-12-01 08:00,2026-12-01 09:30", "2026-12-02 18:15"}) {
            OpenHistoryBean bean = new OpenHistoryBean();
            bean.setLockId(front.getString("lockId"));
            bean.setData(data);
            bean.setEnergy("80");
            MyApplication.getInstance().getDaoSession().getOpenHistoryBeanDao().insert(bean);
        }
        List<Runnable> held = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(held::add); // the uploads are still out when home is shown again
        resume(start(MainActivity.class));
        // Later tasks run at once, then the held uploads finish after the resume.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        held.forEach(Runnable::run);
        idle();
        assertEquals(3, server.records.size());
        assertEquals("2026-12-02 18:15", server.records.get(2).getString("unlockTime"));
        // The cached energy value is written onto the server's lock.
        assertEquals("80", server.locks.get(front.getString("lockId")).getString("lockEnergy"));
        assertEquals(106, events.get(0).getCode());
        // Once uploaded, the cached rows are deleted.
        assertTrue(MyApplication.getInstance().getDaoSession().getOpenHistoryBeanDao().loadAll().isEmpty());
    }

    private void homeKey(String reason) {
        // Simulates the home key with the close-system-dialogs broadcast; the reason extra tells
        // the keys apart.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", reason));
        idle();
    }

    @Test
    public void homeKeyAsksForThePatternOnlyWhenItIsOn() {
        login("13800000057");
        MainActivity screen = home();
        homeKey("homekey");
        // With the pattern off, the home key starts nothing.
        assertNull(nextStarted(screen));
        new SharedPerefercesUtil(RuntimeEnvironment.getApplication()).saveParam("is_open_pwd", true);
        homeKey("recentapps");
        // With the pattern on, only the homekey reason asks for it; recentapps does not.
        assertNull(nextStarted(screen));
        homeKey("homekey");
        Intent intent = nextStarted(screen);
        assertEquals(GesturePasswordActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(LockMode.VERIFY_PASSWORD, intent.getSerializableExtra(Constants.INTENT_SECONDACTIVITY_KEY));
    }

    @Test
    public void lockListOpensTheAdminKeyInTheManagerAndOthersInDetails() {
        JSONObject user = login("13800000058");
        JSONObject own = server.addLock(user, "1", "a1b2c3d4e5f6", "前门");
        // A lock owned by another user; the key added next gives this user a role-2 key on it.
        JSONObject lock = server.locks.get(server.addLock(server.user("13800000059"), "1", "a1b2c3d4e5f7", "邻居家").getString("lockId"));
        server.addKey(lock, user, "7", "2", "1", "", "");
        LockListActivity screen = start(LockListActivity.class);
        idle();
        RecyclerView list = screen.findViewById(R.id.rv_lock);
        assertEquals(2, list.getAdapter().getItemCount());
        Class<?>[] opens = {KeyManagerActivity.class, KeyDetilesActivity.class};
        String[] roles = {"管理员", "普通用户"};
        // Row 0 is this user's admin key and opens the key manager. Row 1 opens key details. Both
        // carry the key under "keyModel".
        for (int i = 0; i < 2; i++) {
            View row = list.findViewHolderForAdapterPosition(i).itemView;
            assertEquals(roles[i], ((TextView) row.findViewById(R.id.tv_key_role)).getText().toString());
            row.performClick();
            idle();
            Intent intent = nextStarted(screen);
            assertEquals(opens[i].getName(), intent.getComponent().getClassName());
            assertEquals(i == 0 ? "前门" : "邻居家", ((KeyModel) intent.getSerializableExtra("keyModel")).getLockName());
        }
        rename(own, "后门");
        // Resuming the list reloads row 0 with the renamed lock.
        resume(screen);
        assertEquals("后门", ((TextView) list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.tv_lock_name)).getText().toString());
    }
}
