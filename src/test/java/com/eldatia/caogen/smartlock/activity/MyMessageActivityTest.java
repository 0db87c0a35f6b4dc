/*
 * Tests the message list: only the logged-in user's messages are listed, newest first, in pages of
 * 20. More rows load when the list is scrolled to its end, and a pull at the top reloads the first
 * page. The helpers scroll, touch and idle the RecyclerView so that rows are bound and loads
 * finish before assertions read them.
 */
package com.eldatia.caogen.smartlock.activity;

import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.ScreenTest;
import com.eldatia.caogen.smartlock.utils.DateUtil;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class MyMessageActivityTest extends ScreenTest {

    private RecyclerView list(MyMessageActivity screen) {
        return screen.findViewById(R.id.rv_message);
    }

    /**
     * The RecyclerView only binds rows near the screen, so it scrolls to the position and idles
     * first; otherwise findViewHolderForAdapterPosition returns null.
     */
    private String row(MyMessageActivity screen, int position, int id) {
        RecyclerView list = list(screen);
        list.scrollToPosition(position);
        idle();
        return text(list.findViewHolderForAdapterPosition(position).itemView, id);
    }

    private String text(View row, int id) {
        return ((android.widget.TextView) row.findViewById(id)).getText().toString();
    }

    /**
     * Scrolls to the last row and then calls onScrollStateChanged with the idle state directly,
     * which fires the list's load-more check.
     */
    private void loadMore(MyMessageActivity screen) {
        RecyclerView list = list(screen);
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        idle();
    }

    /**
     * Sends a drag from y=10 to y=400 at the top of the list, which should start a
     * pull-to-refresh.
     */
    private void pull(MyMessageActivity screen) {
        list(screen).scrollToPosition(0);
        idle();
        long t = android.os.SystemClock.uptimeMillis();
        list(screen).dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 10, 0));
        list(screen).dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 100, 200, 0));
        list(screen).dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, 100, 400, 0));
        idle();
    }

    @Test
    public void messagesAreListedNewestFirstAndCountedRead() {
        JSONObject user = login("13800000011");
        server.addNews(user, "您收到一把钥匙");
        JSONObject newest = server.addNews(user, "您的钥匙已被冻结");
        server.addNews(server.user("13800000012"), "别人的消息");
        MyMessageActivity screen = start(MyMessageActivity.class);
        idle();
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals("您的钥匙已被冻结", row(screen, 0, R.id.tv_content));
        // The time column is the creation millis formatted by DateUtil.getMillon.
        assertEquals(DateUtil.getMillon(newest.getLongValue("gmtCreated")), row(screen, 0, R.id.tv_time));
        assertEquals("您收到一把钥匙", row(screen, 1, R.id.tv_content));
        assertEquals(View.GONE, screen.findViewById(R.id.empty_layout).getVisibility());
        // Opening the list is expected to mark the newest message read ("1") and post event 110.
        assertEquals("1", newest.getString("isRead"));
        assertEquals(110, events.get(0).getCode());
    }

    @Test
    public void pagesLoadUntilTheLastAndPullRefreshesThem() {
        JSONObject user = login("13800000011");
        // Twenty-five messages fill a first page of 20 and a second of 5, and a third load adds
        // nothing.
        for (int i = 1; i <= 25; i++) {
            server.addNews(user, "消息" + i);
        }
        MyMessageActivity screen = start(MyMessageActivity.class);
        idle();
        assertEquals(20, list(screen).getAdapter().getItemCount());
        loadMore(screen);
        assertEquals(25, list(screen).getAdapter().getItemCount());
        assertEquals("消息1", row(screen, 24, R.id.tv_content));
        loadMore(screen);
        assertEquals(25, list(screen).getAdapter().getItemCount());

        server.addNews(user, "新消息");
        // With all tokens cleared, the refresh must report an expired login; after logging in
        // again, it reloads the first 20 rows with the new message on top.
        server.tokens.clear();
        pull(screen);
        assertEquals("登录已失效，请重新登录", toast());
        login("13800000011");
        pull(screen);
        assertEquals(20, list(screen).getAdapter().getItemCount());
        assertEquals("新消息", row(screen, 0, R.id.tv_content));
    }

    @Test
    public void emptyListShowsTheEmptyViewUntilRetryFindsMessages() {
        JSONObject user = login("13800000011");
        MyMessageActivity screen = start(MyMessageActivity.class);
        idle();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.empty_layout).getVisibility());
        server.addNews(user, "您收到一把钥匙");
        // The empty view's retry button reloads the list and hides the empty view once rows come
        // back.
        click(screen, R.id.tv_refash);
        assertEquals(View.GONE, screen.findViewById(R.id.empty_layout).getVisibility());
        assertEquals("您收到一把钥匙", row(screen, 0, R.id.tv_content));
    }
}
