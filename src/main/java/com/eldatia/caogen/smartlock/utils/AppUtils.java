/*
 * Static helpers for the screens. Only the tap throttle keeps state: one static time shared by
 * every caller in the process, so an accepted tap on one screen blocks taps on any other screen
 * for a second.
 */
package com.eldatia.caogen.smartlock.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.inputmethod.InputMethodManager;

import java.security.SecureRandom;
import java.util.List;

public class AppUtils {

    /** 两次点击的最小间隔 */
    private static final long MIN_CLICK_DELAY_TIME = 1000;

    /**
     * Starting one interval back lets the first tap through even when elapsedRealtime reads 0,
     * since 0 - (-1000) = 1000.
     */
    private static long lastClickTime = -MIN_CLICK_DELAY_TIME;

    private static final SecureRandom RANDOM = new SecureRandom();

    /** False for a tap within a second of the last one let through. */
    public static boolean isNotFastClick() {
        long now = SystemClock.elapsedRealtime();
        // A rejected tap does not move lastClickTime, so the wait counts from the last accepted
        // tap. For example, a tap accepted at 5000 blocks one at 5600, and a tap at 6000 passes
        // again.
        if (now - lastClickTime >= MIN_CLICK_DELAY_TIME) {
            lastClickTime = now;
            return true;
        }
        return false;
    }

    /** 应用是否在前台 */
    public static boolean isTopActivity(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.processName.equals(context.getPackageName())) {
                    // The first process named like the package decides the result; any importance
                    // other than foreground gives false.
                    return process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
                }
            }
        }
        // A null process list or no matching process also means not in front.
        return false;
    }

    /** 10 位随机数字 */
    public static String get10Random() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < 10; i++) {
            // Each digit is drawn on its own, so leading zeros are kept and the result is always
            // ten characters.
            sb.append(RANDOM.nextInt(10));
        }
        return sb.toString();
    }

    /** 显示或隐藏软键盘 */
    public static void toggleInput(Context context) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /** 摄像头能否打开（没有权限时打不开） */
    public static boolean isCameraCanUse() {
        Camera camera = null;
        try {
            // Opening takes hold of the camera, so the finally block releases it on every path.
            // Both a null from open and a runtime failure give false.
            camera = Camera.open();
            return camera != null;
        } catch (RuntimeException e) {
            return false;
        } finally {
            if (camera != null) {
                camera.release();
            }
        }
    }
}
