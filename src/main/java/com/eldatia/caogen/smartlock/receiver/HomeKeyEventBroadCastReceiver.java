/*
 * Handles the broadcast sent when system dialogs close. It reads the "is_open_pwd" flag through
 * SharedPerefercesUtil. When that flag is true and the reason is the home key, it opens
 * GesturePasswordActivity with LockMode.VERIFY_PASSWORD under Constants.INTENT_SECONDACTIVITY_KEY.
 */
package com.eldatia.caogen.smartlock.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.activity.GesturePasswordActivity;
import com.eldatia.caogen.smartlock.gesturelibrary.enums.LockMode;
import com.eldatia.caogen.smartlock.utils.SharedPerefercesUtil;

/**
 * 监听 Home 键（ACTION_CLOSE_SYSTEM_DIALOGS，reason 为 "homekey"）：开启了手势密码时，
 * 在首页上面打开手势验证页，回到应用时先验证手势密码。
 */
public class HomeKeyEventBroadCastReceiver extends BroadcastReceiver {
    private static final String SYSTEM_REASON = "reason";
    private static final String SYSTEM_HOME_KEY = "homekey";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action and reason are checked first, so preferences are read only for home-key
        // presses. A missing reason extra gives null, which fails the equals.
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())
                && SYSTEM_HOME_KEY.equals(intent.getStringExtra(SYSTEM_REASON))
                && new SharedPerefercesUtil(context).getBloolean("is_open_pwd", false)) {
            // A receiver's context is not an activity, so the activity needs
            // FLAG_ACTIVITY_NEW_TASK to start from here.
            context.startActivity(new Intent(context, GesturePasswordActivity.class)
                    .putExtra(Constants.INTENT_SECONDACTIVITY_KEY, LockMode.VERIFY_PASSWORD)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        }
    }
}
