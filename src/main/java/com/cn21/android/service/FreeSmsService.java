/*
 * Two paths lead to the static send. onStartCommand checks the start's extras, then queues a job
 * on the single worker thread that finds the account by uuid and calls send. Other callers may
 * call send directly, off the UI thread. send checks its input and asks FreeSmsClient to charge
 * the quota. Only on a zero answer code does it hand each number to SmsManager and save a history
 * item.
 */
package com.cn21.android.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.telephony.SmsManager;
import android.text.TextUtils;
import android.util.Log;

import com.cn21.android.utils.AccountUtils;
import com.cyrovio.mailapp.activity.SendingSmsActivity.IntentExtraKey;
import com.cyrovio.mailapp.smsrecord.bean.PhoneAddress;
import com.cyrovio.mailapp.smsrecord.bean.SMSHistoryItemBean;
import com.cyrovio.mailapp.smsrecord.dao.SmsHistoryDao;
import com.cyrovio.mailapp.smsrecord.dao.impl.SMSHistoryDbDaoImpl;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Sends free SMS: the service takes the messages off the account's free quota, then they go out
 * through the phone's SmsManager and each one is written to the SMS history. A body longer than
 * MAX_BODY_LENGTH is refused. Started with extras keyed by SendingSmsActivity.IntentExtraKey
 * (Type = Action.SENDSMS, CurrentAccout = account uuid, Sender, Receiver list, Body).
 */
public class FreeSmsService extends Service {
    private static final String TAG = "FreeSmsService";

    public enum Action {
        SENDSMS
    }

    /**
     * At this limit a 310-character body costs (310 + 7 + 69) / 70 = 5 segments per receiver.
     */
    public static final int MAX_BODY_LENGTH = 310;

    /**
     * send copies the service's answer code into Result, so 0 and 2 are the answer's success and
     * verification codes; RESULT_REFUSED is also set locally for input that send rejects.
     */
    public static final int RESULT_SENT = 0;
    public static final int RESULT_REFUSED = 1;
    public static final int RESULT_VERIFY = 2;
    public static final int RESULT_FAILED = -1;

    /** The outcome of a send: a RESULT_ code, the balance left and, for RESULT_VERIFY, the challenge. */
    public static class Result {
        public int code = RESULT_FAILED;
        public int balance = -1;
        public String secretData;
        public String message;
    }

    /**
     * One thread runs the sends of all starts one after another; shutdown in onDestroy still lets
     * queued sends run.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        final Bundle extras = intent == null ? null : intent.getExtras();
        // A null intent, missing extras or any other Type end this start at once.
        if (extras == null || !Action.SENDSMS.toString().equals(extras.getString(IntentExtraKey.Type.toString()))) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        worker.execute(new Runnable() {
            @Override
            public void run() {
                Account account = Preferences.getPreferences(FreeSmsService.this)
                        .getAccount(extras.getString(IntentExtraKey.CurrentAccout.toString()));
                ArrayList<PhoneAddress> receivers = extras.getParcelableArrayList(IntentExtraKey.Receiver.toString());
                // An unknown uuid sends nothing, but the start is still stopped below.
                if (account != null) {
                    Result result = send(FreeSmsService.this, account, extras.getString(IntentExtraKey.Sender.toString()),
                            receivers, extras.getString(IntentExtraKey.Body.toString()));
                    Log.d(TAG, "send result " + result.code);
                }
                // stopSelf(startId) ends the service only when this is its latest start, so sends
                // queued by later starts keep it alive.
                stopSelf(startId);
            }
        });
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        worker.shutdown();
        super.onDestroy();
    }

    /** Messages one body takes per recipient: its trimmed length plus 7, in units of 70. */
    public static int segments(String body) {
        int all = body.trim().length() + 7;
        // Adding 69 rounds up: 63 characters give 70, one segment; 64 give 71, so (71 + 69) / 70 =
        // 2.
        return (all + 69) / 70;
    }

    /** Sends the body to every receiver; runs the network call, so never on the UI thread. */
    public static Result send(Context context, Account account, String sender, List<PhoneAddress> receivers, String body) {
        Result result = new Result();
        if (receivers == null || receivers.isEmpty() || TextUtils.isEmpty(body) || body.length() > MAX_BODY_LENGTH) {
            result.code = RESULT_REFUSED;
            return result;
        }
        List<String> numbers = new ArrayList<String>();
        for (PhoneAddress receiver : receivers) {
            // numbers keeps the order of receivers, so index i below pairs each number with its
            // receiver's display name.
            numbers.add(AccountUtils.normalizePhone(receiver.getAddress()));
        }
        try {
            FreeSmsClient.Answer answer = new FreeSmsClient(account.getEmail())
                    .useQuota(TextUtils.join(",", numbers), segments(body) * numbers.size());
            result.code = answer.code;
            result.balance = answer.balance;
            result.secretData = answer.secretData;
            result.message = answer.msg;
        } catch (Exception e) {
            Log.w(TAG, "quota refused", e);
            result.code = RESULT_FAILED;
            return result;
        }
        // A non-zero code, such as a verification challenge carrying secretData, returns without
        // sending any SMS.
        if (result.code != RESULT_SENT) {
            return result;
        }
        SmsManager smsManager = SmsManager.getDefault();
        SmsHistoryDao dao = new SMSHistoryDbDaoImpl(context);
        for (int i = 0; i < numbers.size(); i++) {
            String number = numbers.get(i);
            if (body.length() <= 70) {
                smsManager.sendTextMessage(number, null, body, null, null);
            } else {
                smsManager.sendMultipartTextMessage(number, null, smsManager.divideMessage(body), null, null);
            }
            SMSHistoryItemBean item = new SMSHistoryItemBean();
            item.addresser = sender == null ? "" : sender;
            item.addressee = number;
            item.displayName = receivers.get(i).getPersonal();
            item.mBody = body;
            item.sendDate = System.currentTimeMillis();
            // No sent or delivery intents are passed, so the item is saved without waiting for the
            // radio's outcome.
            item.sendStatus = 1;
            dao.saveItem(item, true);
        }
        return result;
    }
}
