/*
 * Delivers a pushed message to the app and tells the broker the outcome. handleNewMessage parses
 * and dispatches the message, then calls sendAck. sendAck first records the ack in the preference
 * store when the message expires later. It then publishes the ack only if the MQTT client is
 * connected.
 */
package com.cn21.push.service;

import android.content.Context;

import com.cn21.push.message.PushMessageHandler;
import com.cn21.push.util.LogUtil2;
import com.cn21.push.util.MessageDispatcher;
import com.cn21.push.util.PreferenceStore;
import com.cn21.push.util.PushConstants;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hands a new message to the app and acknowledges it. The ack {"msgId":..,"resultCode":..}
 * (0: delivered, 1: not) goes with QoS 1 to "ack/&lt;appId&gt;/&lt;openId&gt;"; each acknowledged
 * message with an overdueTime (seconds) stays in the ACK cache until then, so a repeat of it is
 * only acknowledged again.
 */
public class MessageAckSender {
    private static final String TAG = "MessageAckSender";
    /**
     * Store key of the JSON array of cached acks.
     */
    private static final String KEY_ACK = "cn21_push_prefernce_ACK";

    public static void handleNewMessage(Context context, long pubId, String msg, MqttAsyncClient client, PreferenceStore preferenceStore) {
        JSONObject json;
        try {
            // Text that is not JSON is dropped with no dispatch and no ack.
            json = new JSONObject(msg);
        } catch (JSONException e) {
            LogUtil2.logException(TAG, "handleNewMessage", e);
            return;
        }
        boolean delivered = MessageDispatcher.dispatchMessage(context, PushConstants.packageName, pubId, msg);
        // A missing msgId acks as 0; a missing overdueTime gives -1, so nothing is cached.
        sendAck(client, "" + json.optLong("msgId"), delivered ? 0 : 1, json.optLong("overdueTime", -1), preferenceStore);
    }

    public static void sendAck(MqttAsyncClient client, String msgId, int resultCode, long overdueTime, PreferenceStore preferenceStore) {
        // Caches only expiring messages not cached already, so a repeat adds no second entry.
        if (overdueTime > 0 && PushMessageHandler.findCachedMessage(msgId, preferenceStore) == null) {
            try {
                JSONArray cache = new JSONArray(preferenceStore.getString(KEY_ACK, "[]"));
                JSONObject entry = new JSONObject();
                entry.put("msgId", Long.parseLong(msgId));
                entry.put("overdueTime", overdueTime);
                entry.put("resultCode", resultCode);
                entry.put("arriveTime", System.currentTimeMillis());
                cache.put(entry);
                preferenceStore.putString(KEY_ACK, cache.toString());
            } catch (JSONException e) {
                LogUtil2.logException(TAG, "cacheAck", e);
            }
        }
        // The cache entry is already written even when the publish below is skipped.
        if (client == null || !client.isConnected()) {
            LogUtil2.log(TAG, "not connected, ack of " + msgId + " not sent");
            return;
        }
        try {
            // msgId goes in unquoted as a JSON number, e.g. 42 and 0 give
            // {"msgId":42,"resultCode":0}.
            String ack = "{\"msgId\":" + msgId + ",\"resultCode\":" + resultCode + "}";
            // QoS 1, not retained; the client id is the openId the connection was opened with.
            client.publish("ack/" + PushConstants.appId + "/" + client.getClientId(), ack.getBytes("UTF-8"), 1, false);
        } catch (MqttException e) {
            LogUtil2.logException(TAG, "sendAck", e);
        } catch (java.io.UnsupportedEncodingException e) {
            LogUtil2.logException(TAG, "sendAck", e);
        }
    }
}
