/*
 * Delivers push payloads through GetuiPush.deliver with a notify type and a title. Each test then
 * checks the notification posted, the activity its content intent opens, the event codes posted
 * and the acknowledgements PushManager records. push runs pending work and returns the latest
 * notification from the shadow NotificationManager, and codes flattens the events list into its
 * codes. Whether the app counts as being in front is set through the shadow ActivityManager's
 * process list.
 */
package com.eldatia.caogen.smartlock.receiver;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.ScreenTest;
import com.eldatia.caogen.smartlock.activity.MainActivity;
import com.eldatia.caogen.smartlock.activity.MyMessageActivity;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.igexin.sdk.PushManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import lockcloud.GetuiPush;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushReceiverTest extends ScreenTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void startPush() {
        // The push client is initialized before each test, before any payload is delivered.
        PushManager.getInstance().initialize(app);
    }

    private Notification push(int notifyType, String title) {
        JSONObject payload = new JSONObject();
        payload.put("notifyType", notifyType);
        payload.put("title", title);
        GetuiPush.deliver(app, payload);
        idle();
        List<Notification> posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Earlier notifications stay posted, so the last one is the one from this payload.
        return posted.get(posted.size() - 1);
    }

    private List<Integer> codes() {
        List<Integer> codes = new ArrayList<>();
        for (EventBusBean event : events) {
            codes.add(event.getCode());
        }
        return codes;
    }

    private String opens(Notification notification) {
        return shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName();
    }

    @Test
    public void keyPushInFrontIsAcknowledgedCountedAndReloadsKeys() {
        // The feedback count is read before and compared after, so earlier acknowledgements do not
        // matter.
        int acknowledged = PushManager.getInstance().getFeedback().size();
        Notification notification = push(12, "您收到一把钥匙");
        assertEquals("您收到一把钥匙", shadowOf(notification).getContentText());
        assertEquals(MyMessageActivity.class.getName(), opens(notification));
        // Notify type 12 with the app in front posts 110 and then 106, in that order.
        assertEquals(Arrays.asList(110, 106), codes());
        assertEquals(acknowledged + 1, PushManager.getInstance().getFeedback().size());
    }

    @Test
    public void onlyKeyPushesInFrontReloadKeysAndBackgroundPushesOpenHome() {
        push(1, "系统通知");
        // A type-1 notice posts only 110, while type 2 adds 106 as type 12 does.
        assertEquals(Collections.singletonList(110), codes());
        push(2, "钥匙已更新");
        assertEquals(Arrays.asList(110, 110, 106), codes());

        ActivityManager.RunningAppProcessInfo background = new ActivityManager.RunningAppProcessInfo(
                app.getPackageName(), 1, null);
        // A cached importance makes the app count as being in the background.
        background.importance = ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE))
                .setProcesses(Collections.singletonList(background));
        // The events are cleared so that only the background push's codes are compared.
        events.clear();
        Notification notification = push(2, "钥匙已更新");
        assertEquals(Collections.singletonList(110), codes());
        assertEquals(MainActivity.class.getName(), opens(notification));
        // FLAG_AUTO_CANCEL removes the notification once it is tapped.
        assertTrue((notification.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }
}
