/*
 * Registration runs before any push can be delivered: initPush hands this object to the SDK as its
 * listener, and registerPush stores the openId, starts the SDK's push service and binds the
 * accounts that have new-mail notification on. Bind replies may refresh the openId, while unbind
 * replies are only logged. Each push arrives in onPushResponse and is replayed on the main thread.
 * There showPush parses the outer JSON, then the nested data string, and matches the address to a
 * local account before caching and notifying. The single instance and the openId are static and
 * shared process-wide.
 */
package com.cyrovio.mailapp.push;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.cn21.push.NewPushServiceManager;
import com.cn21.push.inter.PushListener;
import com.cn21.push.inter.ResponseListener;
import com.cn21.push.service.NewPushMsgService;
import com.cn21.push.util.VersionUtil;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cyrovio.mailapp.helper.PushNotifier;
import com.cyrovio.mailapp.push.bean.PushNewsBean;
import com.cyrovio.mailapp.push.data.PushDataBean;
import com.cyrovio.mailapp.push.data.SubscribePubData;
import com.cyrovio.mailapp.service.PushInformationReceiver;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app's side of the push SDK: starts it, registers this device (its openId), binds and
 * unbinds mail accounts, and turns new-mail data pushed for a bound account into a notification
 * that opens the account's folder.
 * A new-mail push carries, beside title and content, data
 * {"account":"&lt;address&gt;","from":"..","subject":"..","folder":".."}.
 */
public class PushManager implements PushListener {
    private static final String TAG = "PushManager";
    /** This app's id and key at the push server. */
    private static final long PUSH_APP_ID = 8013L;
    private static final String PUSH_APP_KEY = "mailapp-push-key";
    /** PushNotifier's base id of new-mail notifications (see cancelPushNotifications). */
    private static final int NEW_MAIL_NOTIFY_ID = -5201315;

    /**
     * Replaced whenever getInstance sees a different application context, so it always holds the
     * latest one.
     */
    private static PushManager sInstance;
    /**
     * Volatile because it is written from the SDK's callback threads and read through getOpenId
     * from any thread.
     */
    private static volatile String openId;

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private PushManager(Context context) {
        // Falls back to the given context when it has no application context, so this.context is
        // never null for a non-null argument.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public static synchronized PushManager getInstance(Context context) {
        // A new application (a new process, or the next test in one JVM) gets its own.
        Context app = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        if (sInstance == null || sInstance.context != app) {
            sInstance = new PushManager(app);
        }
        return sInstance;
    }

    public static String getOpenId() {
        return openId;
    }

    public static void setOpenId(String id) {
        openId = id;
    }

    /** Starts the SDK; it goes on only in the app's main process. */
    public void initPush() {
        // Passing this as the listener is what routes every incoming push to onPushResponse.
        NewPushServiceManager.getInstance().initPushService(context, PUSH_APP_ID, PUSH_APP_KEY, K9.DEBUG, this);
    }

    /**
     * Registers this device; on success keeps the openId, opens the push connection and binds
     * every account whose new-mail push is on.
     */
    public void registerPush(Context caller) {
        NewPushServiceManager.getInstance().register(context, new ResponseListener() {
            @Override
            public void onCallBack(String response) {
                SubscribePubData result = parseResult(response);
                // Counts as failure when the reply is not JSON, has no openId, or has a non-zero
                // errorCode; a reply with no errorCode reads as -1 and fails too.
                if (result == null || result.errorCode != 0 || TextUtils.isEmpty(result.openId)) {
                    Log.w(TAG, "push register failed: " + response);
                    return;
                }
                // The openId is stored before the push service starts and the accounts are bound,
                // so those steps and later callers already see the new id.
                setOpenId(result.openId);
                startPushService();
                // Accounts with new-mail notification off are only skipped here; they are not
                // unbound.
                for (Account account : Preferences.getPreferences(context).getAccounts()) {
                    if (account.isNotifyNewMail()) {
                        bindAccount(account);
                    }
                }
            }
        });
    }

    /** Binds an address (the login name the mail server pushes for) to this device. */
    public void syncAccount(String accountName) {
        if (TextUtils.isEmpty(accountName)) {
            return;
        }
        NewPushServiceManager.getInstance().bindAccount(context, accountName, new ResponseListener() {
            @Override
            public void onCallBack(String response) {
                // A successful bind reply may carry a newer openId; a failed bind is dropped
                // without logging.
                keepOpenId(response);
            }
        });
    }

    public void bindAccount(Account account) {
        if (account != null) {
            syncAccount(account.getEmail());
        }
    }

    public void unbindAccount(Account account) {
        if (account == null || TextUtils.isEmpty(account.getEmail())) {
            return;
        }
        NewPushServiceManager.getInstance().unBindAccount(context, account.getEmail(), new ResponseListener() {
            @Override
            public void onCallBack(String response) {
                Log.d(TAG, "push unbind: " + response);
            }
        });
    }

    @Override
    public void onPushResponse(final String data, int msgType) {
        // Arrives on the push connection's thread; notifications are posted from the main thread.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    showPush(data);
                } catch (JSONException e) {
                    Log.w(TAG, "bad push data: " + data, e);
                }
            }
        });
    }

    private void showPush(String data) throws JSONException {
        JSONObject json = new JSONObject(data);
        PushDataBean push = new PushDataBean();
        push.msgType = json.optString("msgType");
        push.title = json.optString("title");
        push.content = json.optString("content");
        push.data = json.optString("data");
        // Without the nested data string nothing is shown, even when the push has a title and
        // content.
        if (TextUtils.isEmpty(push.data)) {
            return;
        }
        // The data field is itself a JSON string; a missing key inside it reads as an empty
        // string.
        JSONObject news = new JSONObject(push.data);
        PushNewsBean pnb = new PushNewsBean();
        pnb.account = news.optString("account");
        pnb.from = news.optString("from");
        pnb.subject = news.optString("subject");
        pnb.folder = news.optString("folder");
        // Matching is case-insensitive and the first account with that address wins; pushes for
        // addresses not on the device are dropped.
        Account account = findAccount(pnb.account);
        if (account == null) {
            Log.d(TAG, "push for an account not on this device: " + pnb.account);
            return;
        }
        // An empty folder in the push opens the account's inbox instead.
        String folder = TextUtils.isEmpty(pnb.folder) ? account.getInboxFolderName() : pnb.folder;
        Intent intent = new Intent(context, PushInformationReceiver.class);
        // The folder intent travels as the "realIntent" extra of an intent aimed at
        // PushInformationReceiver, which is what the notification fires.
        intent.putExtra("realIntent", MainFunctionActivity.folderIntent(context, account.getUuid(), folder));
        PushNotifier notifier = PushNotifier.getInstance(context);
        // The push is cached for the account before the notification is posted.
        notifier.addPushCache(account, pnb);
        notifier.showPushNotification(context, NEW_MAIL_NOTIFY_ID,
                TextUtils.isEmpty(push.title) ? pnb.from : push.title,
                TextUtils.isEmpty(push.content) ? pnb.subject : push.content,
                intent, true, account, false);
    }

    private Account findAccount(String address) {
        if (TextUtils.isEmpty(address)) {
            return null;
        }
        for (Account account : Preferences.getPreferences(context).getAccounts()) {
            if (address.equalsIgnoreCase(account.getEmail())) {
                return account;
            }
        }
        return null;
    }

    private void startPushService() {
        Intent intent = new Intent(context, NewPushMsgService.class);
        intent.setAction("cn21Push.BIND");
        try {
            // From Oreo on a background service must be started with startForegroundService; a
            // start the system refuses is only logged.
            if (VersionUtil.isOreoOrAbove()) {
                context.startForegroundService(intent);
            } else {
                context.startService(intent);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "push service not started", e);
        }
    }

    private static void keepOpenId(String response) {
        SubscribePubData result = parseResult(response);
        if (result != null && result.errorCode == 0 && !TextUtils.isEmpty(result.openId)) {
            setOpenId(result.openId);
        }
    }

    /**
     * Returns null instead of throwing when the response is malformed or missing. Absent fields
     * default to an empty openId and errorMsg and an errorCode of -1.
     */
    private static SubscribePubData parseResult(String response) {
        try {
            JSONObject json = new JSONObject(response);
            SubscribePubData result = new SubscribePubData();
            result.openId = json.optString("openId");
            result.errorCode = json.optInt("errorCode", -1);
            result.errorMsg = json.optString("errorMsg");
            return result;
        } catch (JSONException e) {
            return null;
        } catch (NullPointerException e) {
            return null;
        }
    }
}
