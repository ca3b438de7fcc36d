/*
 * Shows push-message notifications, merges several pushes for one account into a summary, and
 * schedules a delayed folder refresh after each one. addPushCache records each push's sender in a
 * per-account list keyed by uuid. In update mode, showNotification reads that list to retitle the
 * notification with the push count and up to two distinct senders. Notification ids and
 * PendingIntent request codes are the caller's number offset by the account number, and
 * cancelPushNotifications removes a fixed set of offsets for one number. When a shown intent
 * carries a folder in its realIntent extra, any pending refresh for that account and folder is
 * replaced by a new one five seconds later.
 */
package com.cyrovio.mailapp.helper;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.util.Log;

import com.cn21.android.utils.FileLogger;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.media.MediaPlayerHelper;
import com.cyrovio.mailapp.push.bean.PushNewsBean;
import com.cyrovio.mailapp.service.PushInformationReceiver;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class PushNotifier
{
    /**
     * Holds only the sender of one push; the subject read in addPushCache is not stored.
     */
    class PushCacheEntry
    {
        String sender;
    }

    private static PushNotifier sInstance;

    private Context context;

    /**
     * Created the first time a folder refresh is scheduled.
     */
    private SyncTaskRegistry refreshScheduler;

    /**
     * Bound to the looper of the thread that constructs the instance, so refresh tasks run on that
     * thread.
     */
    private Handler handler;

    /**
     * Goes up by one on each forClearSync call and is never reset, so every such notification gets
     * its own id.
     */
    private int pushSequence = 0;

    /**
     * Keyed by the account uuid from getUuid(). Lists grow until clearPushCache removes them.
     */
    private HashMap<String, ArrayList<PushCacheEntry>> pushCache;

    private PushNotifier(Context context)
    {
        pushCache = new HashMap<String, ArrayList<PushCacheEntry>>();
        handler = new Handler();
        this.context = context;
    }

    /**
     * Synchronized on the class, so only one instance is built. The context from the first call is
     * kept for system services and preferences.
     */
    public synchronized static PushNotifier getInstance(Context context)
    {
        if (sInstance == null)
        {
            sInstance = new PushNotifier(context);
        }
        return sInstance;
    }

    /**
     * A null uuid clears every account's cache. Otherwise the account is looked up for logging and
     * its list is removed.
     */
    public void clearPushCache(String accountUuid)
    {
        Log.d("Test", "clearPushCache");
        Log.d("Test", "" + android.os.Process.myPid());
        synchronized (pushCache)
        {
            if (accountUuid == null)
                pushCache.clear();
            else
            {
                com.fsck.k9.Preferences p = com.fsck.k9.Preferences.getPreferences(context);
                Account account = p.getAccount(accountUuid);
                Log.d("Test", "clearPushCache : " + account.getEmail());

                FileLogger.getInstance().writeLine("clearPushCache : " + account.getEmail());
                pushCache.remove(accountUuid);
            }
        }
    }

    /**
     * For an account being removed: cancels its push notifications and drops its cache.
     */
    public void clearPushCache(int accountNumber)
    {
        // Notifications are cancelled first. Then every account with this number loses its cached
        // senders.
        cancelPushNotifications(accountNumber);
        synchronized (pushCache)
        {
            for (Account account : com.fsck.k9.Preferences.getPreferences(context).getAccounts())
            {
                if (account.getAccountNumber() == accountNumber)
                    pushCache.remove(account.getUuid());
            }
        }
    }

    /**
     * Appends the sender to the account's list and creates the list on the first push. It is
     * synchronized on the instance, like the show methods, so a summary is never built while this
     * method is appending.
     */
    public synchronized void addPushCache(Account account, PushNewsBean pnb)
    {
        Log.d("Test", "addPushCache : " + account.getEmail());
        Log.d("Test", "" + android.os.Process.myPid());
        String accountUuid = account.getUuid();

        ArrayList<PushCacheEntry> cache = pushCache.get(accountUuid);

        PushCacheEntry entry = new PushCacheEntry();
        entry.sender = pnb.from;
        String subj = pnb.subject;

        if (cache != null)
            cache.add(entry);
        else
        {
            ArrayList<PushCacheEntry> cacheTemp = new ArrayList<PushCacheEntry>();
            cacheTemp.add(entry);
            synchronized (pushCache)
            {
                pushCache.put(accountUuid, cacheTemp);
            }
        }
    }

    /**
     * With forClearSync, each call takes a new id below the caller's. For example, notifyId 10
     * with the sequence now at 3 gives -13, so the notifications stack instead of replacing each
     * other.
     */
    public synchronized void showPushNotification(Context context, int notifyId, String title,
            String content, Intent intent, boolean isUpdate, Account account,
            boolean forClearSync)
    {
        if (forClearSync)
        {
            pushSequence++;
            showNotification(context, -pushSequence - notifyId, title, content, intent,
                    isUpdate, account);
        }
        else
        {
            showNotification(context, notifyId, title, content, intent, isUpdate, account);
        }
    }

    @SuppressWarnings("deprecation")
    public synchronized void showNotification(Context context, int numNo, String title,
            String titleSub, Intent intent, boolean isUpdate, Account account)
    {
    	// Nothing is shown without an intent.
    	if(intent == null){
    		return;
    	}
        // Broadcast to PushInformationReceiver, used only as the delete intent in update mode.
        Intent receiverIntent = new Intent(this.context, PushInformationReceiver.class);

        // Adds the flag to the caller's own Intent object, which is then wrapped in the
        // PendingIntent below.
        intent.putExtra("extra_from_push", true);

        String ns = Context.NOTIFICATION_SERVICE;

        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(ns);

        com.fsck.k9.helper.NotificationBuilder message = com.fsck.k9.helper.NotificationBuilder.createInstance(context);
        message.setWhen(System.currentTimeMillis());
        message.setSmallIcon(DrawableRes.notification_icon_small);
        message.setLargeIcon(BitmapFactory.decodeResource(K9.app.getResources(),
                DrawableRes.notification_icon_large));
        message.setAutoCancel(true);
        PendingIntent contentIntent = null;
        PendingIntent deleteIntent = null;
        if (isUpdate == false)
        {
            // With FLAG_CANCEL_CURRENT, a later call with the same request code voids the earlier
            // PendingIntent. Without an account, getAccountNumber() counts as 0.
            contentIntent = PendingIntent.getActivity(context, -(account != null ? account.getAccountNumber() : 0) - numNo,
                    intent, PendingIntent.FLAG_CANCEL_CURRENT);
        }
        else
        {
            // Update mode fires the intent as a broadcast instead of starting an activity, and
            // adds a delete intent whose request code depends only on numNo.
            contentIntent = PendingIntent.getBroadcast(context, -(account != null ? account.getAccountNumber() : 0) - numNo, intent,
                    PendingIntent.FLAG_CANCEL_CURRENT);
            deleteIntent = PendingIntent.getBroadcast(context, -20140225 - numNo,
                    receiverIntent, PendingIntent.FLAG_CANCEL_CURRENT);

            // 同一账户有多条推送时，合并为一条汇总通知
            if (pushCache != null)
            {
                ArrayList<PushCacheEntry> cache = pushCache.get(account.getUuid());
                // A single cached push keeps the caller's title and text; two or more switch to
                // the summary strings.
                if (cache != null && cache.size() > 1)
                {
                    title = K9.app.getResources().getString(StringRes.push_summary_title,
                            cache.size());
                    HashMap<String, String> senderMap = new HashMap<String, String>();

                    // Collects distinct senders in cache order and stops at two. For example,
                    // senders A, A, B, C yield A and B.
                    for (PushCacheEntry p : cache)
                    {
                        if (senderMap.get(p.sender) == null)
                        {
                            senderMap.put(p.sender, p.sender);
                        }
                        else
                        {
                            continue;
                        }
                        if (senderMap.size() == 2)
                        {
                            break;
                        }
                    }

                    String st = null;
                    ArrayList<String> l = new ArrayList<String>();

                    // HashMap iteration order, not cache order, decides which of the two senders
                    // is named first.
                    for (Map.Entry<String, String> s : senderMap.entrySet())
                    {
                        l.add(s.getValue());
                    }

                    if (l.size() == 1)
                        st = l.get(0);
                    else if (l.size() == 2)
                        st = l.get(0) + "、" + l.get(1);
                    else
                        st = cache.get(0).sender;

                    titleSub = K9.app.getResources().getString(StringRes.push_summary_content,
                            st);

                }
            }

        }
        message.setTicker(title);
        message.setContentTitle(title);
        message.setContentText(titleSub);
        if (deleteIntent != null)
            message.setDeleteIntent(deleteIntent);
        message.setContentIntent(contentIntent);

        // The account's ringtone is played whether or not shouldRing() is set. Vibration follows
        // shouldVibrate(): a 200 ms delay, then on, off, on for 200 ms each, played once (repeat
        // -1). Failures are printed and do not stop the post.
        try
        {
            if (account != null)
            {
                MediaPlayerHelper.play(this.context, account.getNotificationSetting().getRingtone());

                if (account.getNotificationSetting().shouldVibrate())
                {
                    Vibrator mVibrator = (Vibrator) this.context
                            .getSystemService(Context.VIBRATOR_SERVICE);
                    long[] p = { 200, 200, 200, 200 };
                    mVibrator.vibrate(p, -1);
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // The id is numNo minus the account number. For example, numNo 100 with account number 2
        // gives id 98, while the request codes above give -2 - 100 = -102.
        mNotificationManager
                .notify(numNo - (account != null ? account.getAccountNumber() : 0), message.getNotification());

        if (account != null)
        {
            Intent i = (Intent) intent.getParcelableExtra("realIntent");

            String folderName = null;

            if (i != null)
            {
                folderName = i.getStringExtra("folder");
            }

            if (!TextUtils.isEmpty(folderName))
            {
                if (refreshScheduler == null)
                {
                    refreshScheduler = new SyncTaskRegistry();
                }

                // Any task still pending for this account and folder is cancelled and removed from
                // the handler, so a burst of pushes leads to one refresh five seconds after the
                // last.
                SyncTaskRegistry.SyncTask task = refreshScheduler.removeSyncTask(account, folderName);
                if (task != null)
                {
                    task.cancel();
                    handler.removeCallbacks(task);
                }

                task = refreshScheduler.createSyncTask(account, folderName);
                handler.postDelayed(task, 1000 * 5);
            }
        }
    }

    /**
     * These ids match those showNotification produced for the same offsets used as numNo when this
     * argument is the account number. For example, numNo -5201318 with account 2 gives -5201320 on
     * both sides.
     */
    public void cancelPushNotifications(int numNo)
    {
        NotificationManager mNotificationManager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        mNotificationManager.cancel(-5201315 - numNo);
        mNotificationManager.cancel(-5201318 - numNo);
        mNotificationManager.cancel(-5201319 - numNo);
        mNotificationManager.cancel(-5201320 - numNo);
        mNotificationManager.cancel(-5201321 - numNo);
        mNotificationManager.cancel(-5201322 - numNo);
        mNotificationManager.cancel(-5201323 - numNo);
        mNotificationManager.cancel(-5201324 - numNo);
        mNotificationManager.cancel(-5201325 - numNo);
        mNotificationManager.cancel(-5201326 - numNo);
        mNotificationManager.cancel(-5201327 - numNo);
    }
}
