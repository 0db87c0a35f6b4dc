/*
 * Uses the application instance, so callers need no Context of their own.
 */
package com.eldatia.caogen.smartlock.utils.ui;

import android.widget.Toast;

import com.eldatia.caogen.smartlock.MyApplication;

public class ToastUtil {
    public static void show(String text) {
        Toast.makeText(MyApplication.getInstance(), text, Toast.LENGTH_SHORT).show();
    }
}
