/*
 * Handles one incoming MQTT push message and keeps duplicates from being processed twice. The
 * payload is decoded as UTF-8 JSON, and its msgId is looked up in a JSON array of receipt records
 * stored in the ACK preference file. For a new message, expired records are pruned and the message
 * goes to MessageAckSender.handleNewMessage. For a message already in the store, expired records
 * are pruned and its stored ack is resent through MessageAckSender.sendAck.
 */
package com.cn21.push.message;

import android.content.Context;

import com.cn21.push.util.LogUtil2;
import com.cn21.push.util.PreferenceStore;
import com.cn21.push.model.CachedMessage;
import com.cn21.push.service.MessageAckSender;

import java.io.UnsupportedEncodingException;

import org.eclipse.paho.client.mqttv3.MqttAsyncClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushMessageHandler {
    static String tag = "HandMsgUtil";

    public static void handleMessage(String pubId, MqttMessage msg, Context context, MqttAsyncClient mClient) {
        //解析msg
        try {
            String msgString = new String(msg.getPayload(), "utf-8");
            LogUtil2.log(tag, "---->消息内容msg:" + msgString);
            // optLong yields 0 when msgId is missing, so such a payload is looked up as "0". The
            // id is kept as text for the string comparison in findCachedMessage.
            String msgId = "" + new JSONObject(msgString).optLong("msgId");
            PreferenceStore preferenceStore = new PreferenceStore(context, "cn21_push_prefernce_ACK");
            // Snapshot of the cache taken before the lookup; clearExpiredCache rebuilds the stored
            // array from this string, not from a fresh read.
            String msgCache = preferenceStore.getString("cn21_push_prefernce_ACK", "[]");
            // pubId must be a decimal long; otherwise Long.parseLong throws NumberFormatException,
            // which is not caught here and reaches the caller.
            long pubIdLong = Long.parseLong(pubId);

            CachedMessage cachedMessage = findCachedMessage(msgId, preferenceStore);

            LogUtil2.log(tag, "---->本地消息缓存msgCache:" + msgCache);
            // null also results when the stored cache is not valid JSON, so such a message is
            // treated as new.
            if (cachedMessage == null) {//本地没有该条消息
                LogUtil2.log(tag, "本地没有缓存该条消息，走正常分发流程");
                clearExpiredCache(preferenceStore, msgCache);
                LogUtil2.log(tag, "handMessage() -->新消息pubId--" + pubIdLong + "\n msg-->" + msgString);
                MessageAckSender.handleNewMessage(context, pubIdLong, msgString, mClient, preferenceStore);
            } else {//重复消息
                LogUtil2.log(tag, "本地缓存了该条消息，只发送ack");
                sendCachedAck(cachedMessage, preferenceStore, msgCache, mClient);
            }

        } catch (UnsupportedEncodingException e) {
            LogUtil2.logException(tag, "handMessage", e);
        } catch (JSONException e) {
            LogUtil2.logException(tag, "handMessage", e);
        }
    }

    /**
     * Linear scan returning the first record whose msgId, as text, equals the given id; fields
     * missing in the record take -1. Example: stored msgId 42 matches input "42" but not "042".
     */
    public static CachedMessage findCachedMessage(String msgId, PreferenceStore preferenceStore) {
        CachedMessage cachedMessage = null;
        try {
            String msgCache = preferenceStore.getString("cn21_push_prefernce_ACK", "[]");
            JSONArray msgsArray = new JSONArray(msgCache);
            LogUtil2.log(tag, "isMsgAtLocal() 本地消息缓存-->localCache:" + msgCache);
            int len = msgsArray.length();
            for (int i = 0; i < len; i++) {
                JSONObject msgObj = msgsArray.getJSONObject(i);
                long msgIdLong = msgObj.optLong("msgId", -1);
                if (msgId.equals("" + msgIdLong)) {
                    // arriveTime is not read from the record, so it keeps its default 0 in the
                    // result.
                    cachedMessage = new CachedMessage();
                    cachedMessage.resultCode = msgObj.optInt("resultCode", -1);
                    cachedMessage.msgId = msgIdLong;
                    cachedMessage.overdueTime = msgObj.optLong("overdueTime", -1);
                    LogUtil2.log(tag, "isMsgAtLocal() 本地已经缓存该条消息-->mMsgid:" + msgIdLong);
                    return cachedMessage;
                }
            }

        } catch (JSONException e) {
            LogUtil2.log(tag, "isMsgAtLocal() not right format for json -->");
            LogUtil2.logException(tag, "isMsgAtLocal", e);
        }
        return cachedMessage;
    }


    /**
     * Prunes expired records first, then resends the ack with the result code and overdue time
     * stored for that message.
     */
    protected static void sendCachedAck(CachedMessage cachedMessage, PreferenceStore preferenceStore, String msgCache, MqttAsyncClient mClient) {
        LogUtil2.log(tag, "本地已缓存该条消息");
        clearExpiredCache(preferenceStore, msgCache);
        MessageAckSender.sendAck(mClient, "" + cachedMessage.msgId, cachedMessage.resultCode, cachedMessage.overdueTime, preferenceStore);
    }

    /**
     * Rewrites the stored array keeping only unexpired records, each reduced to msgId,
     * overdueTime, resultCode and arriveTime; any other fields are dropped. Malformed JSON leaves
     * the store as it was.
     */
    private static void clearExpiredCache(PreferenceStore preferenceStore, String msgCache) {
        try {
            JSONArray msgsArray = new JSONArray(msgCache);
            int len = msgsArray.length();
            StringBuilder msgBuilder = new StringBuilder();
            LogUtil2.log(tag, "there is --> " + len + " 条消息 local");
            for (int i = 0; i < len; i++) {
                JSONObject msgObj = msgsArray.getJSONObject(i);
                long resultCode = msgObj.optLong("resultCode", -1);
                long msgIdLong = msgObj.optLong("msgId", -1);
                long arriveTime = msgObj.optLong("arriveTime", -1);
                long overTime = msgObj.optLong("overdueTime", -1);
                LogUtil2.log(tag, "arriveTime:" + arriveTime + " overTime:" + overTime + "  System.currentTimeMillis():" + System.currentTimeMillis());

                // overdueTime is in seconds and arriveTime in milliseconds. With arriveTime
                // 1000000 and now 1061000, 61 s have passed, so overdueTime 60 drops the record
                // and 61 keeps it. A missing overdueTime (-1) is dropped unless arriveTime lies
                // ahead of the current clock.
                if (overTime < ((System.currentTimeMillis() - arriveTime) / 1000)) {//过期不存
                    LogUtil2.log(tag, "clearCache() --> 这条消息过期 -->msgId:" + msgIdLong);
                } else {//没过期继续存
                    LogUtil2.log(tag, "clearCache() --> 这条消息没有过期  -->msgId:" + msgIdLong);
                    // Built by hand rather than through JSONObject; each kept record is followed
                    // by a comma that is trimmed below.
                    msgBuilder.append("{" + "\"msgId\":" + msgIdLong + "," +
                            "\"overdueTime\":" + overTime + "," +
                            "\"resultCode\":" + resultCode + "," +
                            "\"arriveTime\":" + arriveTime + "}");
                    msgBuilder.append(",");
                }
            }

            // Nothing kept: store an empty array. Otherwise the trailing comma is removed before
            // wrapping in brackets, so two kept records become [{...},{...}].
            if (msgBuilder.length() == 0) {
                LogUtil2.log(tag, "clearCache() --> there is no message local");
                preferenceStore.putString("cn21_push_prefernce_ACK", "[]");
            } else {
                msgBuilder.deleteCharAt(msgBuilder.length() - 1);
                preferenceStore.putString("cn21_push_prefernce_ACK", "[" + msgBuilder.toString() + "]");
                LogUtil2.log(tag, "clearCache() --> 清除过期消息后本地缓存:" + msgBuilder.toString());
            }

        } catch (JSONException e) {
            LogUtil2.log(tag, "anay-json-clearCache() --> ");
            LogUtil2.logException(tag, "clearCache", e);
        }
    }


}
