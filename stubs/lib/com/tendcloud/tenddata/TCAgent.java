package com.tendcloud.tenddata;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the TalkingData analytics SDK (an analytics service, not served by any registry):
 * page starts and ends go to the log instead of the analytics server.
 */
public class TCAgent {
    private static final String TAG = "TCAgent";

    public static void onPageStart(Context context, String pageName) {
        Log.d(TAG, "page start: " + pageName);
    }

    public static void onPageEnd(Context context, String pageName) {
        Log.d(TAG, "page end: " + pageName);
    }
}
