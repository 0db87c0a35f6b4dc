/*
 * Keeps one progress dialog per page behind a static instance. getLoading returns the cached
 * Loading when it was made for the same Context and otherwise replaces it. showLoading creates a
 * non-cancelable dialog on first use and reuses it for later messages. When the Context is an
 * Activity, that first show also registers this object for the application's activity lifecycle
 * callbacks, and the destroy callback for that same Activity unregisters it.
 */
package com.eldatia.caogen.smartlock.bluetooth.common;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;

/**
 * 蓝牙操作时的加载框，每个页面一个。Not shown on a page that is finishing, and dismissed when
 * its page is destroyed while it is still showing.
 */
public class Loading implements Application.ActivityLifecycleCallbacks {

    private static Loading sLoading;
    private final Context mContext;
    private ProgressDialog mDialog;

    private Loading(Context context) {
        mContext = context;
    }

    public static Loading getLoading(Context context) {
        // Contexts are compared by identity, so any other Context object, even another instance of
        // the same screen, replaces the cached Loading.
        if (sLoading == null || sLoading.mContext != context) {
            sLoading = new Loading(context);
        }
        return sLoading;
    }

    public void showLoading(String text) {
        if (mContext instanceof Activity) {
            Activity activity = (Activity) mContext;
            if (activity.isFinishing()) {
                return;
            }
            // Registration happens only while mDialog is still null, so repeated shows on one page
            // do not add the callback twice.
            if (mDialog == null) {
                activity.getApplication().registerActivityLifecycleCallbacks(this);
            }
        }
        // A Context that is not an Activity skips registration above, so its dialog is only ever
        // closed by hideLoading.
        if (mDialog == null) {
            mDialog = new ProgressDialog(mContext);
            mDialog.setCancelable(false);
        }
        mDialog.setMessage(text);
        mDialog.show();
    }

    public void hideLoading() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
        }
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        if (activity == mContext) {
            hideLoading();
            activity.getApplication().unregisterActivityLifecycleCallbacks(this);
            // A newer Loading for another page may already hold the static field, so it is cleared
            // only when it still points to this one.
            if (sLoading == this) {
                sLoading = null;
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }
}
