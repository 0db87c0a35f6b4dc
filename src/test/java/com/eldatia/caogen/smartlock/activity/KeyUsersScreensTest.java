/*
 * Sets up locks and shared keys on the fake server through the KeyScreenTest helpers, then drives
 * the expired-key history, the shared-user list, the sub-user list and the key editor. Each test
 * checks row texts, the empty view and what the server's keys hold after a submit. The editor
 * tests reuse the intent a list row starts, or a KeyModel parsed from a server key, and switch the
 * logged-in user between submits to test who may edit.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The keys a lock's users were sent: expired ones, the shared users' lists and editing one. */
public class KeyUsersScreensTest extends KeyScreenTest {

    @Test
    public void expiredKeysArePagedToTheEndAndCleared() {
        JSONObject admin = lock(login("13800000041"));
        // Shares 25 expired timed keys (i from 10 to 34) and then one permanent key that never
        // expires.
        for (int i = 10; i < 35; i++) {
            share(admin, "139000000" + i, "2", "2", "2020-01-01 00:00", "2020-02-01 00:00");
        }
        share(admin, "13900000099", "2", "1", "", "");
        HistoryKeyActivity screen = start(HistoryKeyActivity.class, "KeyModel", model(admin));
        idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_history);
        // The first page holds 20 rows. One loadMore adds the remaining 5, and a second adds none,
        // so the permanent key is never listed.
        assertEquals(20, list.getAdapter().getItemCount());
        assertEquals("有效期至：2020-02-01 00:00", row(list, 0, R.id.tv_key_date));
        loadMore(list);
        assertEquals(25, list.getAdapter().getItemCount());
        loadMore(list);
        assertEquals(25, list.getAdapter().getItemCount());
        assertEquals(GONE, visibility(screen, R.id.empty_layout));

        // Clearing deletes the expired keys on the server, leaving only the admin's key and the
        // permanent one.
        click(screen, R.id.tv_clear_all);
        assertEquals(0, list.getAdapter().getItemCount());
        assertEquals(VISIBLE, visibility(screen, R.id.empty_layout));
        assertEquals(2, server.keys.size());
    }

    @Test
    public void adminsUsersAreListedAndAnEditedOneReloads() {
        JSONObject admin = lock(login("13800000042"));
        share(admin, "13900000001", "2", "1", "", "");
        JSONObject timed = share(admin, "13900000002", "2", "2", "2030-01-01 00:00", "2030-12-31 00:00");
        timed.put("sendType", "0");
        PhoneUserListActivity screen = start(PhoneUserListActivity.class, "lockId", admin.getString("lockId"));
        idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_phone_list);
        assertEquals(2, list.getAdapter().getItemCount());
        // Names show the last four digits of the mobile. The two rows' status labels differ even
        // though both keys have role type 2.
        assertEquals("0001", row(list, 0, R.id.tv_key_name));
        assertEquals("永久性", row(list, 0, R.id.tv_key_type));
        assertEquals("一级用户", row(list, 0, R.id.tv_key_status));
        assertEquals("时限2030-01-01 00:00到2030-12-31 00:00", row(list, 1, R.id.tv_key_type));
        assertEquals("二级用户", row(list, 1, R.id.tv_key_status));

        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent edit = nextStarted(screen);
        assertEquals(PhoneSecondUserEditeActivity.class.getName(), edit.getComponent().getClassName());
        // Starts the editor with the very intent the row click produced.
        PhoneSecondUserEditeActivity editor = start(PhoneSecondUserEditeActivity.class, edit);
        assertEquals("13900000002", text(editor, R.id.tv_user_phone));
        assertEquals("时效性", text(editor, R.id.tv_user_type));
        // Item 1 of the status dialog is frozen, saved as keyStatus 2.
        choose(editor, R.id.tv_user_status, 1);
        assertEquals("冻结", text(editor, R.id.tv_user_status));
        // Months count from 0, so 2 and 5 become the third and sixth months in the saved times.
        pickDate(editor, R.id.tv_user_starttime, 2031, 2, 5);
        pickDate(editor, R.id.tv_user_endtime, 2031, 5, 30);
        click(editor, R.id.tv_submit);
        assertEquals("修改钥匙成功", toast());
        assertEquals("2", timed.getString("keyStatus"));
        assertEquals("2031-03-05 00:00", timed.getString("startTime"));
        assertEquals("2031-06-30 00:00", timed.getString("endTime"));
        // The first posted event must carry code 105 and the edit-key name.
        assertEquals(105, events.get(0).getCode());
        assertEquals("修改钥匙", events.get(0).getName());
        assertTrue(editor.isFinishing());
        // The still-open list shows the new period without being restarted.
        assertEquals("时限2031-03-05 00:00到2031-06-30 00:00", row(list, 1, R.id.tv_key_type));
    }

    @Test
    public void aOneTimeKeyDropsItsDatesAndOnlyTheSenderOrAdminMayEditIt() {
        // The admin exists but is not logged in; the key's holder logs in next.
        JSONObject admin = lock(server.user("13800000043"));
        JSONObject timed = share(admin, "13900000002", "2", "2", "2030-01-01 00:00", "2030-12-31 00:00");
        login("13900000002");
        PhoneSecondUserEditeActivity editor = start(PhoneSecondUserEditeActivity.class, "keyModel", model(timed));
        // Item 1 is the one-time type, and choosing it clears the start date.
        choose(editor, R.id.tv_user_type, 1);
        assertEquals("一次性", text(editor, R.id.tv_user_type));
        assertEquals("", text(editor, R.id.tv_user_starttime));
        // The holder is neither the sender nor the admin, so the submit is refused and the key
        // type stays 2.
        click(editor, R.id.tv_submit);
        assertEquals("您无权修改该钥匙", toast());
        assertEquals("2", timed.getString("keyType"));

        login("13800000043");
        // The admin resubmits the same editor; the key becomes type 3 with both dates cleared.
        click(editor, R.id.tv_submit);
        assertEquals("3", timed.getString("keyType"));
        assertEquals("", timed.getString("startTime"));
        assertEquals("", timed.getString("endTime"));
    }

    @Test
    public void aUsersSubUsersAreListedOrTheEmptyView() {
        JSONObject admin = lock(login("13800000044"));
        JSONObject mine = share(admin, "13900000002", "2", "1", "", "");
        // A frozen sub-key that the first user's holder sent on.
        share(mine, "13900000003", "3", "1", "", "").put("keyStatus", "2");
        // The list is filtered by lock id and sending user, and the first user sent exactly one
        // key.
        PhoneSecondUserListActivity screen = start(PhoneSecondUserListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PhoneSecondUserListActivity.class).putExtra("lockId", mine.getString("lockId")).putExtra("sendUserId", mine.getString("userId")));
        idle();
        RecyclerView list = (RecyclerView) screen.findViewById(R.id.rv_phone_list);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("0003", row(list, 0, R.id.tv_key_name));
        assertEquals("普通用户", row(list, 0, R.id.tv_key_type));
        assertEquals("冻结", row(list, 0, R.id.tv_key_status));
        assertEquals(GONE, visibility(screen, R.id.empty_layout));

        // A sending user with no sub-users gets the empty view.
        PhoneSecondUserListActivity none = start(PhoneSecondUserListActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                PhoneSecondUserListActivity.class).putExtra("lockId", mine.getString("lockId")).putExtra("sendUserId", server.user("13900000003").getString("userId")));
        idle();
        assertEquals(VISIBLE, visibility(none, R.id.empty_layout));
    }
}
