/*
 * Tests sending a key from SendKeyActivity, for the admin and for a user allowed to share, and
 * from SendKeyTwoActivity, for an ordinary user. The KeyScreenTest base supplies lock, share,
 * model, choose, pickDate and visibility. Each test builds keys on the fake server and starts a
 * screen with a KeyModel extra. It then fills in the phone number and the dates, and checks the
 * last key the server stored: its sender, role, send type and times, along with news and event
 * 105. A nested ContentProvider serves a single contact, so picking from the phone book can be
 * followed through the activity result.
 */
package com.eldatia.caogen.smartlock.activity;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.Switch;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sending a key to a phone number: the admin's and a sharing user's screens. */
public class SendKeyScreensTest extends KeyScreenTest {

    /**
     * End dates fall in the year after the current one, so they stay in the future whenever the
     * tests run.
     */
    private final int nextYear = Calendar.getInstance().get(Calendar.YEAR) + 1;

    private JSONObject lastKey() {
        // Sent keys are appended to server.keys, so the newest is last.
        return server.keys.get(server.keys.size() - 1);
    }

    @Test
    public void adminSendsATimedKeyThatMayBeShared() {
        JSONObject admin = lock(login("13800000021"));
        SendKeyActivity screen = start(SendKeyActivity.class, "keyModel", model(admin));
        assertEquals(VISIBLE, visibility(screen, R.id.ll_permission));
        // The spaces are expected to be stripped, because the key must go to user 13800000022.
        type(screen, R.id.et_phone, "138 0000 0022");
        choose(screen, R.id.ll_permission, 1);
        assertEquals("时限", text(screen, R.id.tv_user_permission));
        assertEquals(VISIBLE, visibility(screen, R.id.ll_select_time));
        // Month 11 is December, so the end time reads as next year followed by "-12-31 00:00".
        pickDate(screen, R.id.rl_end_time, nextYear, 11, 31);
        ((Switch) screen.findViewById(R.id.switch_sendkey)).setChecked(true);
        click(screen, R.id.tv_send_key);
        assertEquals("发送成功", toast());
        JSONObject sent = lastKey();
        assertEquals(server.user("13800000022").getString("userId"), sent.getString("userId"));
        assertEquals(admin.getString("userId"), sent.getString("senderId"));
        assertEquals("2", sent.getString("keyType"));
        // No start date was picked, so the date the screen shows by default is what must be sent.
        assertEquals(text(screen, R.id.tv_key_start), sent.getString("startTime"));
        assertEquals(nextYear + "-12-31 00:00", sent.getString("endTime"));
        assertEquals("1", sent.getString("sendType"));
        // The receiver also gets a news entry.
        assertEquals(sent.getString("userId"), server.news.get(0).getString("userId"));
        assertEquals(105, events.get(0).getCode());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void badPhoneMissingEndAndReversedDatesAreRefused() {
        JSONObject admin = lock(login("13800000021"));
        SendKeyActivity screen = start(SendKeyActivity.class, "keyModel", model(admin));
        // Eight digits fail the phone check before any time check is reached.
        type(screen, R.id.et_phone, "12345678");
        click(screen, R.id.tv_send_key);
        assertEquals("手机号码有误，请重新选择", toast());
        type(screen, R.id.et_phone, "13800000022");
        choose(screen, R.id.ll_permission, 1);
        click(screen, R.id.tv_send_key);
        assertEquals("请设置时限", toast());
        // A start in July and an end in January of the same year are reversed, so the send is
        // refused.
        pickDate(screen, R.id.rl_start_time, nextYear, 6, 1);
        pickDate(screen, R.id.rl_end_time, nextYear, 0, 1);
        click(screen, R.id.tv_send_key);
        assertEquals("开始时间必须小于结束时间", toast());
        // Only the admin's own key exists, so none of the refused sends added one.
        assertEquals(1, server.keys.size());
        assertTrue(events.isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void userWhoMayShareSendsASecondLevelKey() {
        JSONObject admin = server.addLock(server.user("13800000031"), "2", "a1b2c3d4e5f6", "前门");
        JSONObject mine = share(admin, "13800000032", "2", "1", "", "");
        login("13800000032");
        SendKeyActivity screen = start(SendKeyActivity.class, "keyModel", model(mine));
        // The sharing user's screen is fixed to timed keys: the permission reads 时限, the share
        // switch is hidden and clicking the key type opens no dialog.
        assertEquals("时限", text(screen, R.id.tv_user_permission));
        assertEquals(GONE, visibility(screen, R.id.rl_is_sendkey));
        click(screen, R.id.rl_key_type);
        assertNull(ShadowDialog.getLatestDialog());
        type(screen, R.id.et_phone, "13800000033");
        pickDate(screen, R.id.rl_end_time, nextYear, 11, 31);
        click(screen, R.id.tv_send_key);
        assertEquals("发送成功", toast());
        JSONObject sent = lastKey();
        assertEquals(mine.getString("userId"), sent.getString("senderId"));
        // A key sent by a sharing user gets roleType "3" and sendType "0", the value that removes
        // the right to share further down.
        assertEquals("3", sent.getString("roleType"));
        assertEquals("0", sent.getString("sendType"));
        assertEquals(105, events.get(0).getCode());
    }

    /** The phone book: one contact, id 7, with a spaced number. */
    public static class Contacts extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // A query on the contacts URI gets one row, id 7 with a phone number, and any other
            // URI is taken as a phone data query.
            if (uri.toString().startsWith(ContactsContract.Contacts.CONTENT_URI.toString())) {
                MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER});
                cursor.addRow(new Object[]{"7", "1"});
                return cursor;
            }
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.CommonDataKinds.Phone.DATA1});
            // The phone query selects by contact id, so only a selection ending in "= 7" gets the
            // spaced number and any other id gets an empty cursor.
            if (selection.endsWith("= 7")) {
                cursor.addRow(new Object[]{"138 0000 0044"});
            }
            return cursor;
        }

        // Nothing else of the phone book is used.
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void phoneIsPickedFromContacts() {
        // Registered under the contacts authority, so the activity's contact queries reach this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        JSONObject admin = lock(login("13800000021"));
        SendKeyActivity screen = start(SendKeyActivity.class, "keyModel", model(admin));
        click(screen, R.id.iv_select_phone);
        Intent pick = nextStarted(screen);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The pick result is returned as the contact URI for id 7, which the activity resolves
        // through the provider above.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_URI, "7")));
        // The spaced "138 0000 0044" is shown without its spaces.
        assertEquals("13800000044", text(screen, R.id.et_phone));
    }

    @Test
    public void ordinaryUserSendsATimedKey() {
        JSONObject admin = lock(server.user("13800000031"));
        JSONObject mine = share(admin, "13800000032", "2", "1", "", "");
        login("13800000032");
        SendKeyTwoActivity screen = start(SendKeyTwoActivity.class, "keyModel", model(mine));
        type(screen, R.id.et_phone, "13800000034");
        // This screen sends full dates as year-month-day and time: 2030, month 0, day 5 becomes
        // "2030-01-05 00:00".
        pickDate(screen, R.id.tv_key_start, 2030, 0, 5);
        pickDate(screen, R.id.tv_key_end, 2030, 11, 31);
        click(screen, R.id.tv_send_key);
        assertEquals("发送成功", toast());
        JSONObject sent = lastKey();
        assertEquals(server.user("13800000034").getString("userId"), sent.getString("userId"));
        assertEquals("2030-01-05 00:00", sent.getString("startTime"));
        assertEquals("2030-12-31 00:00", sent.getString("endTime"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void ordinaryUserIsRefusedAnEmptyPhoneABadOneOrNoRightToShare() {
        JSONObject admin = lock(server.user("13800000031"));
        JSONObject mine = share(admin, "13800000032", "2", "1", "", "");
        login("13800000032");
        SendKeyTwoActivity screen = start(SendKeyTwoActivity.class, "keyModel", model(mine));
        // Choosing item 1 here leaves the time row hidden, unlike on the admin's screen.
        choose(screen, R.id.tv_user_permission, 1);
        assertEquals(GONE, visibility(screen, R.id.ll_select_time));
        click(screen, R.id.tv_send_key);
        assertEquals("手机号码不能为空", toast());
        type(screen, R.id.et_phone, "12345");
        click(screen, R.id.tv_send_key);
        assertEquals("手机号码格式不正确", toast());
        // Setting sendType to "0" on the shared key's record after the screen has started makes
        // the next send fail for lack of the right to share.
        mine.put("sendType", "0");
        type(screen, R.id.et_phone, "13800000034");
        click(screen, R.id.tv_send_key);
        assertEquals("您没有分享该门锁钥匙的权限", toast());
        // Only the admin's key and the shared key exist, so none of the refused attempts added a
        // key.
        assertEquals(2, server.keys.size());
        assertFalse(screen.isFinishing());
    }
}
