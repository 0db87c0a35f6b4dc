package com.eldatia.caogen.smartlock.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.ScreenTest;
import com.eldatia.caogen.smartlock.bluetooth.model.KeyModel;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** What the tests of the lock-details, key and history screens share. */
abstract class KeyScreenTest extends ScreenTest {

    /** A new lock "前门" with this admin; returns the admin's key. */
    JSONObject lock(JSONObject admin) {
        return server.addLock(admin, "1", "a1b2c3d4e5f6", "前门");
    }

    /** The key as the app holds it. */
    KeyModel model(JSONObject key) {
        return JSON.parseObject(server.keyModel(key).toJSONString(), KeyModel.class);
    }

    /** A key the sender's key's holder sent to mobile on the same lock. */
    JSONObject share(JSONObject senderKey, String mobile, String roleType, String keyType, String start, String end) {
        JSONObject key = server.addKey(server.locks.get(senderKey.getString("lockId")), server.user(mobile),
                server.newId(), roleType, keyType, start, end);
        key.put("senderId", senderKey.getString("userId"));
        return key;
    }

    <T extends Activity> T start(Class<T> screen, String name, java.io.Serializable extra) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(name, extra));
    }

    /** Taps the view and picks the item of the list dialog it opens. */
    void choose(Activity screen, int id, int item) {
        click(screen, id);
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(item);
        idle();
    }

    /** Taps the view and sets the date picker it opens (month from 0). */
    void pickDate(Activity screen, int id, int year, int month, int day) {
        click(screen, id);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(year, month, day);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    String row(RecyclerView list, int position, int id) {
        list.scrollToPosition(position);
        idle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    /** Scrolls the list to its end and lets it ask for the next page. */
    void loadMore(RecyclerView list) {
        list.scrollToPosition(list.getAdapter().getItemCount() - 1);
        idle();
        list.onScrollStateChanged(RecyclerView.SCROLL_STATE_IDLE);
        idle();
    }

    /** The screen the screen started last, which must be the expected one. */
    Intent opened(Activity screen, Class<?> expected) {
        Intent next = nextStarted(screen);
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    int visibility(Activity screen, int id) {
        return screen.findViewById(id).getVisibility();
    }

    int visibility(View page, int id) {
        return page.findViewById(id).getVisibility();
    }

    static final int VISIBLE = View.VISIBLE, GONE = View.GONE;
}
