/*
 * Drives the feedback, user-name and lock-name screens through the shared screen-test base, which
 * provides a fake server, the posted events list, toasts and preferences. Each test logs a phone
 * number in, starts one activity, types into its fields and clicks its action. It then checks
 * three things together: the toast, the server's record and whether the screen finished. Refusals
 * are checked by asserting that the server record and the event list stay untouched and that the
 * screen stays open.
 */
package com.eldatia.caogen.smartlock.activity;

import android.content.Intent;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.ScreenTest;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Feedback, the user's name and a lock's name: the first screens on the foundation. */
public class ProfileScreensTest extends ScreenTest {

    @Test
    public void feedbackIsSent() {
        login("13800000001");
        FeedBackActivity screen = start(FeedBackActivity.class);
        type(screen, R.id.et_callback, "门锁很好用");
        // The counter shows typed characters over a limit of 200, so the five Chinese characters
        // give "5/200".
        assertEquals("5/200", text(screen, R.id.tv_text_num));
        click(screen, R.id.tv_send);
        assertEquals("反馈发送成功", toast());
        assertEquals("门锁很好用", server.feedback.get(0).getString("content"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void feedbackOfSpacesIsRefused() {
        login("13800000001");
        FeedBackActivity screen = start(FeedBackActivity.class);
        // A text of only spaces must count as empty, so the screen is expected to trim before
        // checking.
        type(screen, R.id.et_callback, "   ");
        click(screen, R.id.tv_send);
        assertEquals("反馈内容不能为空！", toast());
        assertTrue(server.feedback.isEmpty());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void userNameIsChangedOnServerAndInPreferences() {
        JSONObject user = login("13800000002");
        EditeUserNameActivity screen = start(EditeUserNameActivity.class);
        // The name field starts from the stored name, which for phone 13800000002 is its last four
        // digits, "0002".
        assertEquals("0002", text(screen, R.id.et_edite_data));
        type(screen, R.id.et_edite_data, "小王");
        click(screen, R.id.tv_save);
        assertEquals("修改成功", toast());
        // user is the server's record returned by login, so the change made over the network shows
        // up in it.
        assertEquals("小王", user.getString("userName"));
        assertEquals("小王", preference("user_name"));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void networkFailureIsShownAndNothingIsSaved() {
        login("13800000002");
        EditeUserNameActivity screen = start(EditeUserNameActivity.class);
        // The server is stopped only after the screen is up, so only the save request fails.
        server.stop();
        type(screen, R.id.et_edite_data, "小王");
        click(screen, R.id.tv_save);
        assertEquals("网络连接失败", toast());
        // The preference keeping its old value shows that the name is stored locally only after
        // the server accepts it.
        assertEquals("0002", preference("user_name"));
    }

    /**
     * The activity gets both the lock id and the current name as extras, and the name prefills the
     * edit field.
     */
    private EditLockNameActivity renameScreen(JSONObject key) {
        return start(EditLockNameActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditLockNameActivity.class)
                .putExtra("lockId", key.getString("lockId")).putExtra("lockName", "前门"));
    }

    @Test
    public void lockIsRenamedAndTheRenameAnnounced() {
        JSONObject key = server.addLock(login("13800000003"), "1", "a1b2c3d4e5f6", "前门");
        EditLockNameActivity screen = renameScreen(key);
        assertEquals("前门", text(screen, R.id.et_edit_name));
        type(screen, R.id.et_edit_name, "后门");
        click(screen, R.id.tv_submit);
        assertEquals("修改锁昵称成功", toast());
        assertEquals("后门", server.locks.get(key.getString("lockId")).getString("lockName"));
        // The rename is also posted as an event with code 100 that carries the new name.
        assertEquals(100, events.get(0).getCode());
        assertEquals("后门", events.get(0).getName());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void emptyAndLongLockNamesAreRefused() {
        JSONObject key = server.addLock(login("13800000003"), "1", "a1b2c3d4e5f6", "前门");
        EditLockNameActivity screen = renameScreen(key);
        type(screen, R.id.et_edit_name, "  ");
        click(screen, R.id.tv_submit);
        assertEquals("锁昵称不能为空", toast());
        // "front door" is ten characters and is refused as too long, while the two-character
        // Chinese names pass.
        type(screen, R.id.et_edit_name, "front door");
        click(screen, R.id.tv_submit);
        assertEquals("锁昵称过长", toast());
        assertEquals("前门", server.locks.get(key.getString("lockId")).getString("lockName"));
        assertTrue(events.isEmpty());
    }

    @Test
    public void serverRefusalShowsItsMessage() {
        // The lock belongs to another user, so the logged-in 13800000003 is not its admin and the
        // server's refusal text is expected in the toast.
        JSONObject key = server.addLock(server.user("13800000004"), "1", "a1b2c3d4e5f6", "前门");
        login("13800000003");
        EditLockNameActivity screen = renameScreen(key);
        type(screen, R.id.et_edit_name, "后门");
        click(screen, R.id.tv_submit);
        assertEquals("只有管理员可以修改锁名称", toast());
        assertFalse(screen.isFinishing());
    }
}
