/*
 * Handles push SDK broadcasts by switching on the integer "action" extra. For a payload it
 * acknowledges the message, logs the text to the static payloadData, then analysePush parses it as
 * JSON, posts an unread-count event and shows a notification. When AppUtils.isTopActivity reports
 * true, the notification opens MyMessageActivity and types 2 and 12 also post a key-refresh event;
 * otherwise it opens MainActivity. The static NOTIFICATION_FLAG is shared by every receiver
 * instance in the process.
 */
package com.eldatia.caogen.smartlock.receiver;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.igexin.sdk.PushManager;
import com.eldatia.caogen.smartlock.Constants;
import com.eldatia.caogen.smartlock.R;
import com.eldatia.caogen.smartlock.activity.MainActivity;
import com.eldatia.caogen.smartlock.activity.MyMessageActivity;
import com.eldatia.caogen.smartlock.model.EventBusBean;
import com.eldatia.caogen.smartlock.utils.AppUtils;

import de.greenrobot.event.EventBus;

public class PushReceiver extends BroadcastReceiver {
    /**
     * It serves as both the PendingIntent request code and the notification id, and it is bumped
     * after each notify. The first push therefore uses 10, the next 11, and so on, so new
     * notifications do not replace old ones; it restarts at 10 with the process.
     */
    private static int NOTIFICATION_FLAG = 10 ;
    /**
     * 收到的透传数据
     */
    public static StringBuilder payloadData = new StringBuilder();


    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        Log.d("GetuiSdkDemo", "onReceive() action=" + bundle.getInt("action"));
        // A missing "action" extra reads as 0 and falls to the default branch.
        switch (bundle.getInt("action")) {
            case 10001:
                // 获取透传数据
                byte[] payload = bundle.getByteArray("payload");

                String taskid = bundle.getString("taskid");
                String messageid = bundle.getString("messageid");
                // 第三方回执调用接口
                boolean result = PushManager.getInstance().sendFeedbackMessage(context, taskid, messageid, 90001);
                System.out.println("第三方回执接口调用" + (result ? "成功" : "失败"));


                // With a null payload nothing is parsed, posted or shown.
                if (payload != null) {
                    // Decodes with the platform default charset, which is UTF-8 on Android.
                    String data = new String(payload);

                    Log.d("GetuiSdkDemo", "receiver payload : " + data);
                    payloadData.append(data);
                    payloadData.append("\n");
                    //发送消息的逻辑
                    analysePush(context,data);
                }

                break;
            case 10002:
                // 获取ClientID(CID)
                String cid = bundle.getString("clientid");
                break;
            case 10006:
                break;
            default:
                break;
        }
    }

    private void analysePush(Context context,String data) {
        JSONObject jsonObject = JSON.parseObject(data);
        // "notifyType" must be present, since the boxed Integer from getInteger is unboxed to int
        // here.
        int notifyType = jsonObject.getInteger("notifyType");
        String message = jsonObject.getString("title");

        // Posted for every payload, whatever its type and whether or not the app is in front.
        EventBus.getDefault().post(new EventBusBean(Constants.EVENT_GET_UNREAD_COUNT,""));//更新消息条数
        PendingIntent pi;
        if (AppUtils.isTopActivity(context)) {
            pi = PendingIntent.getActivity(context, NOTIFICATION_FLAG , new Intent(context, MyMessageActivity.class), 0);
            // Types 2 and 12 post the same EVENT_ADD_KEY event, and only in the foreground branch.
            if (2 == notifyType) {//重新获取钥匙
                EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_KEY, ""));//重新获取钥匙通知
            } else if (notifyType == 12) {//钥匙分享 重新获取钥匙列表
                EventBus.getDefault().post(new EventBusBean(Constants.EVENT_ADD_KEY, ""));//重新获取钥匙通知
            }
        } else {
            pi = PendingIntent.getActivity(context, NOTIFICATION_FLAG , new Intent(context, MainActivity.class), 0);
        }
        Notification notif = new Notification.Builder(context)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setTicker(message) //顶部显示的通知信息
                .setContentTitle("您有新消息！")//下拉后显示的信息
                .setContentText(message)
                .setContentIntent(pi)
                .build();
        //自动取消通知
        notif.flags |= Notification.FLAG_AUTO_CANCEL;
        NotificationManager notificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        // The post-increment uses the current value as the id and then advances the shared
        // counter.
        notificationManager.notify(NOTIFICATION_FLAG ++, notif);
    }
}
