package lockcloud;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the Getui push service's delivery (a push service): hands the app a pass-through
 * message the way the SDK does, as a broadcast to its push receiver with the extras "action"
 * 10001, "payload" (the message's bytes), "taskid" and "messageid".
 */
public class GetuiPush {
    private static int nextTask = 1;

    public static void deliver(Context context, JSONObject payload) {
        Bundle extras = new Bundle();
        extras.putInt("action", 10001);
        extras.putByteArray("payload", payload.toJSONString().getBytes(StandardCharsets.UTF_8));
        extras.putString("taskid", "task" + nextTask);
        extras.putString("messageid", "msg" + nextTask++);
        context.sendBroadcast(new Intent(PushManager.ACTION).setPackage(context.getPackageName()).putExtras(extras),
                "getui.permission.GetuiService." + context.getPackageName());
    }
}
