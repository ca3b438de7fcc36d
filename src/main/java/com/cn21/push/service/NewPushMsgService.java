/*
 * A long-running started service that drives an MQTT push connection through
 * MqttAsyncClientManager according to the intent action it receives. onCreate creates the Android
 * 8.0+ notification channel, enters the foreground, and registers a connectivity receiver.
 * onStartCommand passes each intent to handleAction, which stops, pings, or connects the shared
 * client. onDestroy disconnects a live client and unregisters the receiver. The service returns
 * START_STICKY so the system may restart it.
 */
package com.cn21.push.service;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.IBinder;

import com.cn21.push.mqtt.MqttAsyncClientManager;
import com.cn21.push.util.PushConstants;
import com.cn21.push.util.PushLogger;
import com.cn21.push.util.VersionUtil;
import com.cn21.push.receiver.ConnectionChangeReceiver;
import com.cn21.push.receiver.MqttAsynReceiver;

/**
 * @desc 新的推送服务，开源的mqtt
 */

public class NewPushMsgService extends Service {
    public static final String TAG = "com.cn21.push.service.NewPushMsgService";
    /**
     * Registered in onCreate and unregistered in onDestroy; the same instance must be passed to
     * both calls.
     */
    private ConnectionChangeReceiver connectionReceiver;
    @TargetApi(26)
    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate()");
        //主要是针对8.0特殊处理
        if (VersionUtil.isOreoOrAbove()) {
            try{
                String channelId = PushConstants.pubId + "_21cnpush";
                String channelName = "pushService";
                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, importance);
                NotificationManager manager =  (NotificationManager)this.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(notificationChannel);
                log("8.0系统，当前 channelId : " + channelId);
                Notification notification = new Notification.Builder(getApplicationContext(), channelId).build();

                startForeground(1, notification);

            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * 动态注册网络监听广播
         */
        connectionReceiver = new MqttAsynReceiver(this);
        // CONNECTIVITY_ACTION delivers network changes to MqttAsynReceiver, which receives this
        // service as its argument.
        IntentFilter intentFilter= new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(connectionReceiver, intentFilter);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        log("onDestroy()");
        // Disconnects only when a client exists and is connected; this avoids a null dereference
        // when no connection was ever made.
        if (MqttAsyncClientManager.getInstance().getClient() != null && MqttAsyncClientManager.getInstance().getClient().isConnected()) {
            MqttAsyncClientManager.getInstance().disconnect();
            PushLogger.info(TAG, "onDestroy()-->MqttAsyncClientManger-->断开链接");
        }
        PushLogger.info(TAG,"被杀死.............");
        // Unregisters the receiver added in onCreate; the null check covers a destroy before
        // registration.
        if (connectionReceiver != null) {
            unregisterReceiver(connectionReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        log("onStartCommand() -- >  intent=" + intent);
        if (intent != null) {
            handleAction(intent);
        } else {
            // A null intent arrives when the system restarts this sticky service with no pending
            // start, so the restarted instance stops instead of idling.
            stopSelf();
        }
        // START_STICKY asks the system to recreate the service after it is killed, which leads to
        // the null-intent branch above.
        return START_STICKY;
    }

    /**
     * Dispatches on the intent action; "cn21Push.START" and any unknown action do nothing, so the
     * service just keeps running.
     */
    private void handleAction(Intent intent) {
        PushLogger.debug(TAG," handleAction : " + intent.getAction());
        if ("cn21Push.STOP".equals(intent.getAction())) {
            //停止
            MqttAsyncClientManager.getInstance().disconnect();
            stopSelf();
        } else if ("cn21Push.KEEP_ALIVE".equals(intent.getAction())) {
            //心跳
            MqttAsyncClientManager.getInstance().keepAlive(this);
        } else if ("cn21Push.BIND".equals(intent.getAction())) {
            //绑定服务
            MqttAsyncClientManager.getInstance().setConnectMode(0);
            // Connect mode 0 is set before connect, so this connection attempt starts with that
            // mode on the shared manager.
            MqttAsyncClientManager.getInstance().connect(this);
        } else if ("cn21Push.START".equals(intent.getAction())) {
            // nothing to do on start
        }
    }

    private void log(String str) {
        PushLogger.debug(TAG, str);
    }

    @Override
    public IBinder onBind(Intent intent) {
        //返回null，就弃用bindService()
        return null;
    }
}
