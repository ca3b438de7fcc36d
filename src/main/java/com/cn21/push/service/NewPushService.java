/*
 * Runs the push Android service that controls the shared MQTT client held by the
 * MqttAsyncClientManger singleton. Start intents go through onStartCommand into handleAction,
 * which maps each action string to a stop or keep-alive call on that singleton. Binding returns
 * the PushServiceStub only for the expected action. The isAdmin flag gates receiver registration,
 * intent handling and the self-start on bind, and onDestroy disconnects the client if it is still
 * connected.
 */
package com.cn21.push.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.util.Log;

import com.cn21.push.util.PushLogger;
import com.cn21.push.mqtt.MqttAsyncClientManger;
import com.cn21.push.receiver.ConnectionChangeReceiver;

public class NewPushService extends Service {

    public static final String TAG = NewPushService.class.getName();
    /**
     * Read once, when the class is initialised, to build the action constants below, so assigning
     * a new value later leaves those constants unchanged.
     */
    public static String actionPrefix = "cn21Push";

    /**
     * Resolves to "cn21Push.START"; the other actions follow the same prefix-dot-suffix pattern
     * and are matched with equals in handleAction.
     */
    public static final String START_ACTION = actionPrefix + ".START";
    public static final String BIND_ACTION = actionPrefix + ".BIND";
    public static final String STOP_ACTION = actionPrefix + ".STOP";
    public static final String TOPIC_ACTION = actionPrefix + ".TOPIC";
    public static final String DISSUB_TOPIC_ACTION = actionPrefix + ".DISSUB_TOPIC";
    public static final String KEEP_ALIVE_ACTION = actionPrefix + ".KEEP_ALIVE";

    /**
     * Gates the work in onStartCommand and onBind; while it is false those methods only log, and
     * onStartCommand still returns START_STICKY.
     */
    boolean isAdmin = false;
    /**
     * Built with this service passed for both arguments; it is registered for connectivity
     * broadcasts in onStartCommand and checked with isRegistered before unregistering in
     * onDestroy.
     */
    private ConnectionChangeReceiver connectionChangeReceiver = new NetworkChangeReceiver(this, this);
    /**
     * Handed out by onBind only when the bind intent's action equals the INewPushService class
     * name.
     */
    private PushServiceInterface binder = new PushServiceStub(this);

    @Override
    public void onCreate() {
        super.onCreate();
        log("onCreate()");
    }

    @Override
    public void onDestroy() {
        log("onDestroy()");
        // Only a non-null, connected client is stopped, so stop is never called here on a missing
        // or already disconnected client.
        if (MqttAsyncClientManger.getInstance().getMqttAsyncClient() != null && MqttAsyncClientManger.getInstance().getMqttAsyncClient().isConnected()) {
            MqttAsyncClientManger.getInstance().stop();
            Log.i(TAG, "onDestroy()-->MqttAsyncClientManger-->断开链接");
        }
        super.onDestroy();
        Log.i(TAG, "被杀死.............");
        isAdmin = false;
        if (isAdmin && connectionChangeReceiver.isRegistered()) {
            unregisterReceiver(connectionChangeReceiver);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        log("启动主服务onStartCommand() -- > isAdmin:" + isAdmin);
        if (isAdmin) {
            // 初始化网络变化监听
            registerReceiver(connectionChangeReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
            log("onStartCommand() -- >  intent=" + intent);
            // A null intent is what the system passes when it recreates a sticky service with no
            // pending start command; with nothing to handle, the service stops itself.
            if (intent != null) {
                handleAction(intent);
                return START_STICKY;
            } else {
                stopSelf();
            }
        }
        // Every path returns START_STICKY, so the system is asked to recreate the service after it
        // is killed.
        return START_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
    }

    private void handleAction(Intent intent) {
        PushLogger.log(TAG, " handleAction : " + intent.getAction());
        // STOP disconnects the shared client before stopping the service; BIND and START are
        // matched but do nothing here, and unknown or null actions fall through untouched.
        if (STOP_ACTION.equals(intent.getAction())) {
            MqttAsyncClientManger.getInstance().stop();
            stopSelf();
        } else if (BIND_ACTION.equals(intent.getAction())) {
        } else if (START_ACTION.equals(intent.getAction())) {
        } else if (KEEP_ALIVE_ACTION.equals(intent.getAction())) {
            MqttAsyncClientManger.getInstance().keepAlive(this);
        }
    }

    private void log(String message) {
        PushLogger.log(TAG, message);
    }

    @Override
    public void onRebind(Intent intent) {
        log("onRebind");
        super.onRebind(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        log("onBind()--isAdmin绑定主服务:" + isAdmin);
        PushLogger.log(TAG, "onBind()");
        // When enabled, a bind also starts the service with START_ACTION, so it stays a started
        // service that outlives its bound clients and runs onStartCommand.
        if (isAdmin) {
            Intent activeService = new Intent(this, NewPushService.class);
            activeService.setAction(START_ACTION);
            startService(activeService);
        }
        // Any other action gets null, so that client receives no binder.
        if (INewPushService.class.getName().equals(intent.getAction())) {
            return binder;
        }
        return null;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        log("onUnbind()--" + intent);
        return super.onUnbind(intent);
    }


}
