/*
 * A short-lived started service that takes one push message from an intent, reads its JSON
 * "dispatch" field and then either hands the raw data to NewPushServiceManager or shows it as a
 * notification. On Android 8.0 and above, onCreate first creates a high-importance channel and
 * enters the foreground. onStartCommand always calls stopSelf and returns START_NOT_STICKY, so
 * each delivery is handled once and the service is not restarted. showNotification parses the same
 * data again for title and content.
 */
package com.cn21.push.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import com.cn21.push.NewPushServiceManager;
import com.cn21.push.R;
import com.cn21.push.util.PushConstants;
import com.cn21.push.util.PushLogger;
import com.cn21.push.util.VersionUtil;
import com.cn21.push.receiver.PushNotificationReceiver;

import org.json.JSONException;
import org.json.JSONObject;

public class MsgService extends Service {
    public static final String TAG = "MsgService";

    /**
     * TargetApi(26) lets the channel calls compile without lint errors; the runtime version check
     * guards them.
     */
    @TargetApi(26)
    @Override
    public void onCreate() {
        super.onCreate();
        //主要是针对8.0特殊处理
        if (VersionUtil.isOreoOrAbove()) {
            try{
                // The channel id is built from PushConstants.pubId so it matches the id used by
                // NewPushMsgService.
                String channelId = PushConstants.pubId + "_21cnpush";
                String channelName = "pushService";
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                NotificationManager manager =  (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(notificationChannel);

                Notification notification = new Notification.Builder(getApplicationContext(), channelId).build();

                // Posts a minimal notification with id 1 on the new channel; any failure is only
                // printed, and onCreate still finishes.
                startForeground(1, notification);

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        PushLogger.debug(TAG,"MsgService ----> onCreate():" + getApplication().getPackageName());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A missing pubId extra yields 0, which then only matches if PushConstants.pubId is 0.
        long pubId = intent.getLongExtra("pubId",0);
        String data = intent.getStringExtra("data");

        PushLogger.debug(TAG,"onStartCommand() :" + getApplication().getPackageName());
        // -1 marks unparseable data; optInt returns 0 when "dispatch" is absent, so valid JSON
        // without the key takes the dispatch==0 path.
        int dispatch = -1;
        try {
            JSONObject json = new JSONObject(data);
            dispatch = json.optInt("dispatch");
        } catch (JSONException e) {
            PushLogger.error(TAG,"onStartCommand",e);
        }

        PushLogger.debug(TAG,"MsgService ----> onStartCommand():" + getApplication().getPackageName() + "  dispatch : " + dispatch);

        // Bad JSON ends the service at once without delivering anything.
        if(dispatch == -1){
            stopSelf();
            return START_NOT_STICKY;
        }

        // Messages for another pubId are dropped. For {"dispatch":0} the data goes to
        // setDataResponse with 1; for {"dispatch":2,"title":"a","content":"b"} a notification
        // titled "a" is shown.
        if(pubId == PushConstants.pubId){
            if(dispatch==0){
                NewPushServiceManager.getInstance().setDataResponse(data,1);
            }else {
                showNotification(getApplicationContext(), data);
            }
        }
        stopSelf();
        return START_NOT_STICKY;
    }

    /**
     * Re-parses the message to build a tapped-to-dismiss notification; a JSONException is logged
     * and nothing is shown.
     */
    private void showNotification(Context ct, String msgData){
        PushLogger.debug(TAG,"showNotify： " + msgData);

        String title;
        String content;
        try {
            JSONObject obj = new JSONObject(msgData);
            title = obj.optString("title");
            content = obj.optString("content");

            // Tapping sends a broadcast to PushNotificationReceiver; FLAG_IMMUTABLE is added only
            // on API 23+, where it exists.
            PendingIntent contentIntent = PendingIntent.getBroadcast(ct,0,new Intent(ct, PushNotificationReceiver.class),Build.VERSION.SDK_INT >= 23 ? Intent.FLAG_ACTIVITY_NEW_TASK | PendingIntent.FLAG_IMMUTABLE : Intent.FLAG_ACTIVITY_NEW_TASK);

            //兼容低版本
            Notification.Builder builder = new Notification.Builder(ct)
                    .setTicker(title)
                    .setSmallIcon(R.drawable.cn21_push_notify_icon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(contentIntent)
                    .setAutoCancel(true);
            // build() exists from API 16; older systems use the deprecated getNotification().
            Notification notification = Build.VERSION.SDK_INT >= 16 ? builder.build() : builder.getNotification();

            NotificationManager notificationManager = (NotificationManager) ct.getSystemService(Context.NOTIFICATION_SERVICE);

            // Every message uses id 1, so a newer message replaces the one still showing.
            notificationManager.notify(1, notification);


        } catch (JSONException e) {
            e.printStackTrace();
            PushLogger.debug(TAG,"showNotify error!");
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        PushLogger.debug(TAG,"MsgService ---->  onDestroy()" + getApplication().getPackageName());
    }
}
