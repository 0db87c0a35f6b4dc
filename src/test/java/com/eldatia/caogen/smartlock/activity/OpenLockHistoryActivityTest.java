/*
 * Tests the open-lock history: by default the screen lists today's opens for the lock, and a day
 * tapped on the month calendar lists that day instead. The menu switches to a start-and-end range
 * with optional whole days. Records are added to the fake server under the admin's user, with
 * their lock type choosing the label shown: "1" for electronic key, "2" for fingerprint, "3" for
 * password. Lists come in pages of 20. Each test must set admin before calling record or open.
 */
package com.eldatia.caogen.smartlock.activity;

import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.R;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Who opened the lock when: a day from the month calendar or a range from the menu. */
public class OpenLockHistoryActivityTest extends KeyScreenTest {

    /**
     * Set at the start of each test, and read by record and open.
     */
    private JSONObject admin;

    /**
     * Formats the local date daysAgo before today as yyyy-MM-dd; a negative count gives a later
     * date.
     */
    private String day(int daysAgo) {
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, -daysAgo);
        return new SimpleDateFormat("yyyy-MM-dd").format(day.getTime());
    }

    private void record(String lockId, String lockType, String unlockTime) {
        JSONObject record = new JSONObject(true);
        record.put("lockId", lockId);
        record.put("userId", admin.getString("userId"));
        record.put("lockType", lockType);
        record.put("unlockTime", unlockTime);
        server.records.add(record);
    }

    private OpenLockHistoryActivity open() {
        OpenLockHistoryActivity screen = start(OpenLockHistoryActivity.class, "LockId", admin.getString("lockId"));
        idle();
        return screen;
    }

    private RecyclerView list(OpenLockHistoryActivity screen) {
        return (RecyclerView) screen.findViewById(R.id.rl_history);
    }

    /**
     * Searches the view tree depth first for the first TextView with exactly that text; any leaf
     * that is not a TextView would fail the cast.
     */
    private TextView dayCell(ViewGroup group, String text) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            TextView found = child instanceof ViewGroup ? dayCell((ViewGroup) child, text)
                    : text.equals(((TextView) child).getText().toString()) ? (TextView) child : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /**
     * Taps the field, then sets and confirms the most recently shown TimePickerDialog.
     */
    private void pickTime(OpenLockHistoryActivity screen, int id, int hour, int minute) {
        click(screen, id);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    @Test
    public void aDayPickedOnTheCalendarListsItsOpensOrTheEmptyView() {
        admin = lock(login("13800000051"));
        int today = Calendar.getInstance().get(Calendar.DAY_OF_MONTH);
        // Picks two calendar days of the current month that are neither today nor each other. For
        // example, on the 15th, other is 1 and empty is 3; on the 1st, other is 2, which day(-1)
        // reaches as tomorrow.
        int other = today == 1 ? 2 : 1, empty = today == 3 ? 4 : 3;
        String otherDay = day(today - other);
        record(admin.getString("lockId"), "1", day(0) + " 00:00");
        record(admin.getString("lockId"), "2", otherDay + " 08:30");
        // A record on another lock ("999") on the same day must not be listed.
        record("999", "1", otherDay + " 09:00");
        OpenLockHistoryActivity screen = open();
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals(day(0) + " 00:00", row(list(screen), 0, R.id.tv_time));
        assertEquals("电子钥匙开锁", row(list(screen), 0, R.id.tv_key_type));
        assertEquals("0051", row(list(screen), 0, R.id.tv_username));

        ViewGroup calendar = (ViewGroup) screen.findViewById(R.id.calendar_auto);
        dayCell(calendar, String.valueOf(other)).performClick();
        idle();
        // The date label is built from the picked date's parts, for example "日期: 2030年01月05日".
        assertEquals("日期: " + otherDay.substring(0, 4) + "年" + otherDay.substring(5, 7) + "月" + otherDay.substring(8) + "日",
                text(screen, R.id.tv_select_date));
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals(otherDay + " 08:30", row(list(screen), 0, R.id.tv_time));
        assertEquals("指纹开锁", row(list(screen), 0, R.id.tv_key_type));
        assertEquals(GONE, visibility(screen, R.id.empty_layout));

        dayCell(calendar, String.valueOf(empty)).performClick();
        idle();
        assertEquals(0, list(screen).getAdapter().getItemCount());
        assertEquals(VISIBLE, visibility(screen, R.id.empty_layout));
    }

    @Test
    public void aDaysOpensArePagedToTheEnd() {
        admin = lock(login("13800000051"));
        // Minutes 10 through 34 keep every time two digits wide. The list is newest first, so row
        // 0 is "00:34", and the 25 records load as 20 plus 5.
        for (int i = 10; i < 35; i++) {
            record(admin.getString("lockId"), "3", day(0) + " 00:" + i);
        }
        OpenLockHistoryActivity screen = open();
        assertEquals(20, list(screen).getAdapter().getItemCount());
        assertEquals(day(0) + " 00:34", row(list(screen), 0, R.id.tv_time));
        assertEquals("密码开锁", row(list(screen), 0, R.id.tv_key_type));
        loadMore(list(screen));
        assertEquals(25, list(screen).getAdapter().getItemCount());
        loadMore(list(screen));
        assertEquals(25, list(screen).getAdapter().getItemCount());
        ((Switch) screen.findViewById(R.id.switch_isallday)).setChecked(true);
        shadowOf(screen).clickMenuItem(R.id.action_screen_one); // the range of today starts at page 1
        idle();
        assertEquals(20, list(screen).getAdapter().getItemCount());
    }

    @Test
    public void aRangeFromTheMenuListsItsOpensAndAStartAfterTheEndIsRefused() {
        admin = lock(login("13800000051"));
        record(admin.getString("lockId"), "1", day(2) + " 10:00");
        record(admin.getString("lockId"), "1", day(3) + " 10:00");
        OpenLockHistoryActivity screen = open();
        shadowOf(screen).clickMenuItem(R.id.action_screen_one);
        idle();
        assertEquals(VISIBLE, visibility(screen, R.id.ll_select_date_two));
        assertEquals(GONE, visibility(screen, R.id.ll_date_top));
        // The range runs from 09:00 three days ago to 09:00 two days ago, so only the earlier
        // 10:00 open falls inside. Months are lowered by one because Calendar months start at
        // zero.
        String[] from = day(3).split("-"), to = day(2).split("-");
        pickDate(screen, R.id.tv_start_date, Integer.parseInt(from[0]), Integer.parseInt(from[1]) - 1, Integer.parseInt(from[2]));
        pickTime(screen, R.id.tv_start_time, 9, 0);
        pickDate(screen, R.id.tv_end_date, Integer.parseInt(to[0]), Integer.parseInt(to[1]) - 1, Integer.parseInt(to[2]));
        pickTime(screen, R.id.tv_end_time, 9, 0);
        click(screen, R.id.tv_submit);
        assertEquals(1, list(screen).getAdapter().getItemCount());
        assertEquals(day(3) + " 10:00", row(list(screen), 0, R.id.tv_time));

        ((Switch) screen.findViewById(R.id.switch_isallday)).setChecked(true);
        // With whole days on, both dates are included from start to end, so both opens are listed,
        // newest first.
        click(screen, R.id.tv_submit);
        assertEquals(2, list(screen).getAdapter().getItemCount());
        assertEquals(day(2) + " 10:00", row(list(screen), 0, R.id.tv_time));

        String[] before = day(4).split("-");
        // An end date four days ago lies before the start, and submitting is refused with a
        // message.
        pickDate(screen, R.id.tv_end_date, Integer.parseInt(before[0]), Integer.parseInt(before[1]) - 1, Integer.parseInt(before[2]));
        click(screen, R.id.tv_submit);
        assertEquals("开始时间不能大于结束时间", toast());
    }
}
