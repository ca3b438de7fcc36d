/*
 * Routes an incoming push payload either to NewPushServiceManager as raw data or to a system
 * notification. dispatchMessage parses the JSON and drops the payload when its dispatch field is
 * -1 or pubId differs from PushConstants.appId. Otherwise dispatch 0 hands the payload on, and any
 * other value calls showNotification. showNotification builds a notification from the title and
 * content fields that broadcasts to PushNotificationReceiver when tapped.
 */
package com.cn21.push.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.cn21.push.NewPushServiceManager;
import com.cn21.push.R;
import com.cn21.push.receiver.PushNotificationReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageDispatcher {

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean dispatchMessage(Context context,String packageName,long pubId,String payload){
        boolean sucess = false;
        try {
            LogUtil2.debug("SendMsgUtils", "sendToApp() searching service.. packageName: " + packageName + " context:" + context);
            LogUtil2.debug("SendMsgUtils", "sendToApp() service found, starting service.. pubId: " + pubId);
            JSONObject jobj = new JSONObject(payload);
            // A missing dispatch field reads as 0, so such payloads take the data path.
            int dispatch = jobj.optInt("dispatch");

            if(dispatch != -1 && pubId == PushConstants.appId){
                if(dispatch==0){
                    NewPushServiceManager.getInstance().setDataResponse(payload,1);
                }else{
                    showNotification(context,payload);
                }
            }
            // True once the payload parses and is handled, even if it was filtered out; any
            // exception gives false.
            sucess = true;
        } catch (Exception e) {
            e.printStackTrace();
            LogUtil2.debug("SendMsgUtils","分发消息异常: "+(e!=null?e.getMessage():""));
            LogUtil2.logException("SendMsgUtils", "sendToApp", e);
        }
        return sucess;
    }
    @SuppressLint("NewApi")
    private static void showNotification(Context context,String message) {
        LogUtil2.debug("SendMsgUtils","showNotify： "+message);
        try {
            JSONObject jsonObject = new JSONObject(message);
            // Missing title or content fields become empty strings.
            String title = jsonObject.optString("title");
            String msg = jsonObject.optString("content");
            Notification.Builder builder = new Notification.Builder(context);
            Intent notifyIntent = new Intent(context,PushNotificationReceiver.class);
            // FLAG_CANCEL_CURRENT replaces any earlier pending intent for the receiver; from API
            // 23 the intent is also marked immutable.
            PendingIntent pendingIntent = PendingIntent.getBroadcast(context,0,notifyIntent,Build.VERSION.SDK_INT >= 23 ? PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE : PendingIntent.FLAG_CANCEL_CURRENT);
            builder.setTicker(title)
                    .setSmallIcon(R.drawable.cn21_push_notify_icon)
                    .setContentTitle(title)
                    .setContentText(msg)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);
            Notification notification;
            // build() needs API 16, so older releases use getNotification().
            if (Build.VERSION.SDK_INT >= 16) {
                // 消息通道仅在Android 8.0及更高版本可用
                if (Build.VERSION.SDK_INT >= 26) {
                    builder.setChannelId("ChannelId");
                }
                notification= builder.build();
            } else {
                notification = builder.getNotification();
            }

            NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

            if (Build.VERSION.SDK_INT >= 26) {
                // On API 26 and later the channel must exist before notifying; creating it again
                // with the same ID on each call is allowed.
                NotificationChannel notificationChannel=new NotificationChannel("ChannelId","通知的渠道名称", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(notificationChannel);
            }

            // The fixed ID 1 makes each new notification replace the previous one.
            notificationManager.notify(1, notification);

        } catch (JSONException e) {
            e.printStackTrace();
            LogUtil2.debug("SendMsgUtils","showNotify error!");
        }
    }

}
