package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Stand-in for the Getui push SDK's PushManager (a push service; no registry serves the SDK).
 * initialize gives the app a client id and announces it the way the SDK does, with a broadcast
 * (extras "action" 10002 and "clientid") to the app's receiver for {@link #ACTION}, guarded by the
 * app's Getui permission; the acknowledgements the app sends for delivered messages are kept.
 */
public class PushManager {
    /** The broadcast the SDK sends to the app's push receiver. */
    public static final String ACTION = "com.igexin.sdk.action.PUSH";

    private static final PushManager INSTANCE = new PushManager();

    private String clientId;
    private final List<String> feedback = new ArrayList<>();

    public static PushManager getInstance() {
        return INSTANCE;
    }

    public synchronized void initialize(Context context) {
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
        }
        Bundle extras = new Bundle();
        extras.putInt("action", 10002);
        extras.putString("clientid", clientId);
        context.sendBroadcast(new Intent(ACTION).setPackage(context.getPackageName()).putExtras(extras),
                "getui.permission.GetuiService." + context.getPackageName());
    }

    public synchronized String getClientid(Context context) {
        return clientId;
    }

    /** Acknowledges a delivered message; false before initialize. */
    public synchronized boolean sendFeedbackMessage(Context context, String taskId, String messageId, int actionId) {
        if (clientId == null) {
            return false;
        }
        feedback.add(taskId + ":" + messageId + ":" + actionId);
        return true;
    }

    public synchronized List<String> getFeedback() {
        return new ArrayList<>(feedback);
    }
}
