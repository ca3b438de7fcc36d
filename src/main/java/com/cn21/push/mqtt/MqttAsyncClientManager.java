/*
 * Keeps one MQTT link to the push broker alive for the process. connect, keepAlive and the network
 * and job callers feed work to a single worker thread. On that thread doConnect refreshes the
 * registration, builds and connects a Paho client, then subscribes. Incoming messages go to
 * PushMessageHandler, and a lost link goes back through scheduleReconnect. The client, connectMode
 * and reconnectTimes are shared between callers' threads, Paho's callback threads and the worker.
 * connect(Context) must run once before any retry can happen, since retries need the stored
 * context.
 */
package com.cn21.push.mqtt;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.push.message.PushMessageHandler;
import com.cn21.push.model.BindResponse;
import com.cn21.push.netapi.AccountManager;
import com.cn21.push.util.LogUtil2;
import com.cn21.push.util.PushConstants;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * The one MQTT connection of the process. The broker comes from the registration
 * (urlServer ip/port/user/password; the system property push.mqtt.server, e.g.
 * tcp://127.0.0.1:1883, overrides it); the client id is the openId, and the client subscribes to
 * "push/&lt;appId&gt;/&lt;openId&gt;" with QoS 1. Connect, disconnect and reconnects run in order on one
 * worker thread; a lost connection is retried up to MAX_RECONNECT_TIMES times, 5 s more apart each.
 */
public class MqttAsyncClientManager implements MqttCallback {
    private static final String TAG = "MqttAsyncClientManager";
    /**
     * Retry n waits 5·n seconds, so 5, 10, 15, 20 and 25 s. After the fifth failure only a fresh
     * connect, keepAlive or setReconnectTimes starts attempts again.
     */
    private static final int MAX_RECONNECT_TIMES = 5;
    /**
     * Created lazily under the class lock by getInstance; the alias subclasses reach this same
     * object through it.
     */
    private static MqttAsyncClientManager instance;

    /**
     * One thread runs doConnect, closeClient and scheduled retries in order, so two connects never
     * overlap.
     */
    private final ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
    /**
     * Written on the worker but read from other threads (keepAlive, getClient, messageArrived),
     * hence volatile.
     */
    private volatile MqttAsyncClient client;
    /**
     * Null until connect is first called; while null, scheduleReconnect does nothing.
     */
    private Context context;
    /** 0: the next connect starts a clean session; after a connect, reconnects resume it. */
    private volatile int connectMode;
    /**
     * Retries scheduled since the last successful connect; it sets both the delay and the cap.
     */
    private volatile int reconnectTimes;

    protected MqttAsyncClientManager() {
    }

    public static synchronized MqttAsyncClientManager getInstance() {
        if (instance == null) {
            instance = new MqttAsyncClientManager();
        }
        return instance;
    }

    public MqttAsyncClient getClient() {
        return client;
    }

    public MqttAsyncClient getMqttAsyncClient() {
        return getClient();
    }

    public void setConnectMode(int connectMode) {
        this.connectMode = connectMode;
    }

    public void setReconnectTimes(int reconnectTimes) {
        this.reconnectTimes = reconnectTimes;
    }

    /**
     * Keeps only the application context, so no Activity is held; the actual connect runs later on
     * the worker.
     */
    public void connect(Context context) {
        this.context = context.getApplicationContext();
        worker.execute(new Runnable() {
            @Override
            public void run() {
                doConnect();
            }
        });
    }

    /** Heartbeat: reconnects a missing or dropped connection, else pings the broker. */
    public void keepAlive(Context context) {
        // Local copy, since the worker may replace or clear client between the two checks.
        MqttAsyncClient c = client;
        if (c == null || !c.isConnected()) {
            connect(context);
            return;
        }
        try {
            c.checkPing(null, null);
        } catch (MqttException e) {
            LogUtil2.logError(TAG, "keepAlive", e);
        }
    }

    public void disconnect() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                closeClient();
            }
        });
    }

    public void stop() {
        disconnect();
    }

    private void doConnect() {
        // Already connected: repeated connect or keepAlive calls end here cheaply.
        if (client != null && client.isConnected()) {
            return;
        }
        // Registration is refreshed on every attempt; it supplies the openId (message), the server
        // fields and the keepalive.
        BindResponse info = AccountManager.getInstance().refreshRegisterInfo(context, PushConstants.appId, PushConstants.appSecret);
        // A missing registration counts as a failed attempt and gets the same backoff.
        if (info == null || TextUtils.isEmpty(info.message) || info.urlServer == null) {
            LogUtil2.logError(TAG, "no registration, cannot connect");
            scheduleReconnect();
            return;
        }
        String serverUri = System.getProperty("push.mqtt.server");
        if (TextUtils.isEmpty(serverUri)) {
            serverUri = "tcp://" + info.urlServer.appId + ":" + info.urlServer.appKey;
        }
        // Drops any stale client first, so at most one client exists at a time.
        closeClient();
        try {
            // In-flight QoS state lives only in memory and is lost with the process.
            MqttAsyncClient c = new MqttAsyncClient(serverUri, info.message, new MemoryPersistence());
            c.setCallback(this);
            MqttConnectOptions options = new MqttConnectOptions();
            // Set to 1 after a success, so later reconnects keep the broker-side session and its
            // QoS 1 subscription.
            options.setCleanSession(connectMode == 0);
            // Keepalive comes from the registration in seconds, or 60 when it is zero or negative.
            options.setKeepAliveInterval(info.keepalive > 0 ? info.keepalive : 60);
            options.setConnectionTimeout(30);
            if (!TextUtils.isEmpty(info.urlServer.appSecret)) {
                options.setUserName(info.urlServer.appSecret);
                options.setPassword(TextUtils.isEmpty(info.urlServer.packageName) ? new char[0] : info.urlServer.packageName.toCharArray());
            }
            // Assigned before connecting, so closeClient can reach a client that is still
            // connecting.
            client = c;
            // Waits 35 s, a little past the 30 s connect timeout, before giving up on the worker.
            c.connect(options).waitForCompletion(35000);
            c.subscribe("push/" + PushConstants.appId + "/" + info.message, 1).waitForCompletion(35000);
            PushConstants.pubId = PushConstants.appId;
            connectMode = 1;
            reconnectTimes = 0;
            LogUtil2.log(TAG, "connected to " + serverUri + " as " + info.message);
        } catch (MqttException e) {
            LogUtil2.logError(TAG, "connect " + serverUri, e);
            // Throws away the half-open client so the next attempt starts fresh.
            closeClient();
            scheduleReconnect();
        }
    }

    private void closeClient() {
        MqttAsyncClient c = client;
        // Cleared first so other threads stop using the client while it shuts down.
        client = null;
        if (c == null) {
            return;
        }
        try {
            if (c.isConnected()) {
                c.disconnect().waitForCompletion(5000);
            }
        } catch (MqttException e) {
            LogUtil2.logError(TAG, "disconnect", e);
        }
        try {
            // Close runs even when disconnect failed, to free the client's resources.
            c.close();
        } catch (MqttException e) {
            LogUtil2.logError(TAG, "close", e);
        }
    }

    private void scheduleReconnect() {
        if (context == null || reconnectTimes >= MAX_RECONNECT_TIMES) {
            return;
        }
        // Incremented before scheduling, so the first retry waits 5 s and the third 15 s.
        reconnectTimes++;
        worker.schedule(new Runnable() {
            @Override
            public void run() {
                doConnect();
            }
        }, 5L * reconnectTimes, TimeUnit.SECONDS);
    }

    @Override
    public void connectionLost(Throwable cause) {
        LogUtil2.log(TAG, "connectionLost: " + cause);
        // Moves retry bookkeeping off Paho's thread onto the worker, keeping reconnectTimes
        // single-threaded.
        worker.execute(new Runnable() {
            @Override
            public void run() {
                scheduleReconnect();
            }
        });
    }

    @Override
    public void messageArrived(String topic, MqttMessage message) {
        // topic is push/<pubId>/<openId>
        String[] parts = topic.split("/");
        try {
            // "push/123/abc" splits into push, 123, abc, so the publisher id is "123"; a topic
            // without a slash gives "".
            PushMessageHandler.handleMessage(parts.length > 1 ? parts[1] : "", message, context, client);
        } catch (RuntimeException e) {
            // A throwing callback would make the client drop the connection.
            LogUtil2.logError(TAG, "messageArrived " + topic, e);
        }
    }

    @Override
    public void deliveryComplete(IMqttDeliveryToken token) {
        // Fires when a QoS 1 publish, such as a message ack, is confirmed by the broker.
        LogUtil2.log(TAG, "ack delivered: " + token.getMessageId());
    }
}
