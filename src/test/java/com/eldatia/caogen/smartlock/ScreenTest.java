package com.eldatia.caogen.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.AppUtils;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import de.greenrobot.event.EventBus;
import lockcloud.LockServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the screen tests: starts the lock-server stand-in and points the app at it, logs a user
 * in, starts screens and closes them after the test, lets requests finish, and records the
 * EventBus events the screens post.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ScreenTest {
    protected LockServer server;
    protected final List<EventBusBean> events = new ArrayList<>();
    private final List<ActivityController<?>> started = new ArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = new LockServer();
        server.start();
        // Requests run as they are sent; their replies still reach the screen through the looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        EventBus.getDefault().register(this);
        // Forgets the last tap of an earlier test, which the fast-tap guard would hold against this one.
        Field lastTap = AppUtils.class.getDeclaredField("lastClickTime");
        lastTap.setAccessible(true);
        lastTap.setLong(null, -1000);
    }

    @After
    public void stopServer() {
        EventBus.getDefault().unregister(this);
        for (ActivityController<?> controller : started) {
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        server.stop();
    }

    public void onEventMainThread(EventBusBean event) {
        events.add(event);
    }

    /** Logs the user with this mobile in on the server and stores what LoginActivity stores. */
    protected JSONObject login(String mobile) {
        JSONObject user = server.user(mobile);
        String token = server.login(user);
        new SharedPerefercesUtil(RuntimeEnvironment.getApplication()).save(user.getLongValue("userId"), token,
                mobile, "", user.getString("userName"), "0", "0", "");
        return user;
    }

    protected <T extends Activity> T start(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        started.add(controller);
        return controller.get();
    }

    protected <T extends Activity> T start(Class<T> screen) {
        return start(screen, new Intent(RuntimeEnvironment.getApplication(), screen));
    }

    /** Pauses the screen and shows it again, as when the user comes back to it. */
    protected void resume(Activity screen) {
        for (ActivityController<?> controller : started) {
            if (controller.get() == screen) {
                controller.pause().stop().restart().start().resume();
            }
        }
        idle();
    }

    /** Lets replies and delayed work through the main looper, a second of clock at a time. */
    protected void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    protected void type(Activity screen, int id, String text) {
        ((TextView) screen.findViewById(id)).setText(text);
    }

    protected void click(Activity screen, int id) {
        View view = screen.findViewById(id);
        view.performClick();
        idle();
    }

    protected String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected Intent nextStarted(Activity screen) {
        return shadowOf(screen).getNextStartedActivity();
    }

    protected String preference(String key) {
        return String.valueOf(RuntimeEnvironment.getApplication().getSharedPreferences("UZU", 0).getAll().get(key));
    }
}
