package com.eldatia.caogen.smartlock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import lockcloud.LockServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start command (README, "Start"): runs the app under Robolectric against the lock-server
 * stand-in. It starts the stand-in on 127.0.0.1 and points the server setting at it, launches the
 * app through its launcher activity and follows the screens it opens (the first launch's welcome
 * page, the login with the SMS code the stand-in sends, the home screen), printing each screen's
 * visible texts, and writes a screenshot of the last one to target/start-example.png. Not part of
 * the test run: mvn -B -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartExample {

    @Test
    public void start() throws Exception {
        LockServer server = new LockServer();
        System.out.println("lock server stand-in: " + server.start());
        try {
            Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                    .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
            Activity screen = show(launch);
            screen = follow(screen);
            screen.findViewById(R.id.tv_start).performClick();
            screen = follow(screen);
            String mobile = "13800138000";
            ((TextView) screen.findViewById(R.id.et_login_phone)).setText(mobile);
            screen.findViewById(R.id.tv_send_code).performClick();
            while (!server.smsCodes.containsKey(mobile)) {
                run();
            }
            ((TextView) screen.findViewById(R.id.et_login_pwd)).setText(server.smsCodes.get(mobile));
            screen.findViewById(R.id.tv_submit).performClick();
            screen = follow(screen);
            View root = screen.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-example.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /** Lets the app run for a moment: requests finish on their threads, replies reach the screens. */
    private void run() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** Waits for the screen to open the next one (in the app) and shows that. */
    private Activity follow(Activity screen) throws Exception {
        for (int i = 0; i < 200; i++) {
            run();
            Intent next = shadowOf(screen).getNextStartedActivity();
            if (next != null && next.getComponent() != null
                    && next.getComponent().getPackageName().equals(screen.getPackageName())) {
                return show(next);
            }
        }
        throw new AssertionError(screen.getClass().getSimpleName() + " opened no screen");
    }

    private Activity show(Intent intent) throws Exception {
        Activity screen = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
        for (int i = 0; i < 20; i++) {
            run();
        }
        List<String> texts = new ArrayList<>();
        collect(screen.getWindow().getDecorView(), texts);
        System.out.println("== " + screen.getClass().getSimpleName() + ": " + String.join(" | ", texts));
        return screen;
    }

    private void collect(View view, List<String> texts) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            if (text.length() > 0) {
                texts.add(text.toString());
            } else if (((TextView) view).getHint() != null) {
                texts.add("[" + ((TextView) view).getHint() + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
