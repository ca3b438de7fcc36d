/*
 * Turns messaging-listener callbacks into status-bar notifications: a new-mail alert for each
 * account, an ongoing send-progress notification drawn from a shared RemoteViews layout, and a
 * one-shot send result. The single instance creates the notification channel on Android O and
 * later, and keeps one NotificationManager and one RemoteViews between calls. Sending state lives
 * in static MailApp fields. notifyWhileSendingAdd raises retryCount, notifyWhileSending shows that
 * count against maxRetries, notifySendFailed sets syncEnabled, and notifyWhileSendingDone posts
 * the result only once maxRetries equals retryCount. New-mail sound and vibration are rationed per
 * sync round through the account's ring-notified flag, which the sync-finished and sync-failed
 * callbacks clear.
 */
package com.cyrovio.mailapp.helper;

import android.annotation.TargetApi;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.widget.RemoteViews;

import com.cn21.android.k9ext.MailApp;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.NotificationSetting;
import com.fsck.k9.controller.MessagingListener;
import com.fsck.k9.mail.Address;
import com.fsck.k9.mail.Folder;
import com.fsck.k9.mail.Message;
import com.fsck.k9.mail.MessagingException;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Posts new-mail, sending-progress and send-result notifications. New mail uses the account's getAccountNumber()
 * as its id, progress uses -9000 shared by all accounts, and the result uses -3000.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class NotificationHelper extends MessagingListener {
	
	private Application application;
	private NotificationManager notificationManager;
	/**
	 * Layout for the send-progress notification. It is rebuilt by initRemoteViews in the
	 * constructor and on each notifyWhileSending call, while notifyWhileSendingAdd reuses whatever
	 * instance is current and updates only some of its views.
	 */
	private RemoteViews remoteViews;
	/**
	 * Set on the first getInstance call; later calls return it whatever Application they pass.
	 */
	public static NotificationHelper sInstance;
    /**
     * Channel id given to every Notification.Builder on Android O and later. It has to match the
     * channel the constructor creates, so changing one without the other sends notifications to an
     * unregistered channel.
     */
    private String channelId = "pushdata";
    private String channelName = "通知消息";

	
	/**
	 * Both branches get the same NotificationManager. Only Android O and later also register the
	 * channel, at default importance, because builders there are created with a channel id.
	 */
	private NotificationHelper(Application application) {
		this.application = application;
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            this.notificationManager = (NotificationManager) this.application.getSystemService(Context.NOTIFICATION_SERVICE);
            NotificationChannel androidChannel = new NotificationChannel(channelId,channelName, NotificationManager.IMPORTANCE_DEFAULT);
            this.notificationManager.createNotificationChannel(androidChannel);
        }else{
            this.notificationManager = (NotificationManager) this.application.getSystemService(Context.NOTIFICATION_SERVICE);

        }
		// Created here so notifyWhileSendingAdd has views to fill even before any
		// notifyWhileSending call.
		initRemoteViews();
	}
	
	public static NotificationHelper getInstance(Application application) {
		if (sInstance == null) {
			sInstance = new NotificationHelper(application);
		}
		return sInstance;
	}
	
	// 通知栏alert提示
    @Override
    public void notifyAccount(Context context, Account account, Message message,
            int unreadMessageCount, AtomicInteger unreadCount) {
        // Throws ClassCastException for an Account that is not a MailAccount.
        MailAccount mailAccount = (MailAccount) account;
        // Nothing is posted while isMailBoxEnabled() returns true.
        if (mailAccount.isMailBoxEnabled())
            return;
        
        // Stays empty when getFrom() is null or empty, or when reading the message throws
        // MessagingException. The notification is still posted, with an empty ticker and text.
        StringBuilder messageNotice = new StringBuilder();
        try {
            if (message.getFrom() != null) {
                Address[] fromAddrs = message.getFrom();
                // Only the first From address names the sender.
                String from = (fromAddrs.length > 0) ? fromAddrs[0].toFriendly().toString() : null;
                String subject = message.getSubject();
                if(subject == null){
                    subject = context.getString(StringRes.no_subject);
                }
                if (from != null) {
                    // Mail sent from one of the account's own identities is labelled with its
                    // first To recipient through notification_to_format, or with
                    // notification_unknown_recipient when there is no To address.
                    if (!account.isAnIdentity(fromAddrs)) {
                        messageNotice.append(from);
                        messageNotice.append(": ");
                        messageNotice.append(subject);
                    } else {
                        Address[] rAddrs = message.getRecipients(Message.RecipientType.TO);
                        String to = (rAddrs.length > 0) ? rAddrs[0].toFriendly().toString() : null;
                        if (to != null) {
                             messageNotice.append(String.format(context.getString(StringRes.notification_to_format), to));
                             messageNotice.append(": ");
                             messageNotice.append(subject);
                        } else {
                            messageNotice.append(context.getString(StringRes.notification_unknown_recipient));
                            messageNotice.append(": ");
                            messageNotice.append(subject);
                        }
                    }
                }
            }
        } catch (MessagingException e) {
            Log.e("k9", "Unable to get message information for notification.", e);
        }
        
        final Notification.Builder notifBuilder;
        
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notifBuilder = new Notification.Builder(application, channelId);
        }else{
            notifBuilder = new Notification.Builder(application);
        }

        notifBuilder.setSmallIcon(DrawableRes.notification_icon_small);
        notifBuilder.setLargeIcon(BitmapFactory.decodeResource(K9.app.getResources(), DrawableRes.notification_icon_large));
        notifBuilder.setWhen(System.currentTimeMillis());
        notifBuilder.setTicker(messageNotice);
        // The badge count is the sum of both counts. For example, 2 unread plus an AtomicInteger
        // holding 3 gives 5, which also goes into the title.
        int l = unreadMessageCount + unreadCount.get();
        // On API 11 and later the count is set whatever isNotificationShowsUnreadCount() returns.
        if (account.isNotificationShowsUnreadCount() || android.os.Build.VERSION.SDK_INT >= 11)
        	notifBuilder.setNumber(l);//角标
        // Falls back to the email address when the account has no description.
        String name = account.getDescription() != null ? account.getDescription() : account.getEmail();
        notifBuilder.setContentTitle(context.getString(StringRes.notification_new_mail_title, l, name));//内容标题
        notifBuilder.setContentText(messageNotice);//内容文本
        notifBuilder.setAutoCancel(true);//清除通知
        // The tap target is the folder of the message that triggered this notification.
        Intent i = MainFunctionActivity.folderIntent(context, account.getUuid(), message.getFolder().getName());
        // account.getAccountNumber() is both the request code and the notification id. Each account therefore
        // keeps one new-mail notification, and FLAG_UPDATE_CURRENT refreshes its extras with this
        // message's folder.
        notifBuilder.setContentIntent(PendingIntent.getActivity(context, account.getAccountNumber(), i, PendingIntent.FLAG_UPDATE_CURRENT));
        
        // Sound and vibration fire only while isRingNotified() is false. setRingNotified(true) is set here and setRingNotified(false)
        // again when a mailbox sync finishes or fails, so later notifications in the same round
        // get only the LED.
        boolean alert = true;
        if (!account.isRingNotified()) {
			account.setRingNotified(true);
		} else {
			alert = false;
		}
        // Ring, vibrate and LED each pass a value only when their own switch is on. A null leaves
        // that effect unset in applyAlertSettings.
        NotificationSetting notifySetting = account.getNotificationSetting();
        String ringtoneURI = null;
        long[] vibrate = null;
        Integer ledColor = null;
		if (notifySetting.shouldRing()) {
            ringtoneURI = notifySetting.getRingtone();
        }
		if (notifySetting.shouldVibrate()) {
			vibrate = notifySetting.getVibration();
        }
		if (notifySetting.isLed()) {
			ledColor = notifySetting.getLedColor();
		}
        // ledSwitch 0 selects the slow blink of 500 ms on and 2000 ms off.
        applyAlertSettings(notifBuilder, ringtoneURI, vibrate, ledColor, 0, alert);
        notificationManager.notify(account.getAccountNumber(), notifBuilder.getNotification());
    }
    
    /**
     * Sound and vibration are applied only when alert is true, while lights are applied whenever a
     * color is given. ledSwitch 0 gives 500/2000 ms and any other value gives 100/100 ms.
     */
    private void applyAlertSettings(Notification.Builder notifBuilder,
    		String ringtoneURI, long[] vibrate, Integer ledColor, int ledSwitch, boolean alert) {
        // When K9.isQuietTime() is true, no sound, vibration or light is set.
        if(K9.isQuietTime()) {
            return;
        }
        if (alert) {//铃声、震动
			// An empty URI is skipped just like a null one.
			if (ringtoneURI != null && !TextUtils.isEmpty(ringtoneURI))
				notifBuilder.setSound(Uri.parse(ringtoneURI));
			if (vibrate != null)
				notifBuilder.setVibrate(vibrate);
		}
        if (ledColor != null) {
            int ledOn = 500;
            int ledOff = 2000;
            if (ledSwitch != 0) {
				ledOn = 100;
				ledOff = 100;
			}
        	notifBuilder.setLights(ledColor, ledOn, ledOff);
        }
    }
	
	@Override
	public void notifyAccountCancel(Context context, Account account) {
		// Removes the new-mail notification that notifyAccount posted under the account number.
		notificationManager.cancel(account.getAccountNumber());
        // For example, getAccountNumber() of 3 cancels ids 3 and -1003.
        notificationManager.cancel(-1000 - account.getAccountNumber());
    }
	
	@Override
	public void notifyFetchingMail(Account account, Folder folder) {
		if(!account.isShowSendNotification()){
			return;
		}
	}

	@Override
	public void notifyFetchingMailCancel(Account account) {
		// For example, getAccountNumber() of 3 cancels id -5003.
		notificationManager.cancel(-5000 - account.getAccountNumber());
	}
	
	@Override
	public void notifySendFailed(Account account, Exception exception, String localizedReason) {
		// Only records the failure. notifyWhileSendingDone reads this flag to pick the failure
		// text and then clears it.
		MailApp.syncEnabled = true;
	}
	
	@Override
	public void notifyWhileSending(Account account, int timeInt) {
		if(!account.isShowSendNotification()) {
			return;
		}
		
		Bitmap bitmap = BitmapFactory.decodeResource(K9.app.getResources(), DrawableRes.notification_icon_large);
		Notification.Builder notifBuilder;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notifBuilder = new Notification.Builder(application, channelId);
        }else{
            notifBuilder = new Notification.Builder(application);
        }
		notifBuilder.setSmallIcon(DrawableRes.notification_icon_small);
		notifBuilder.setLargeIcon(bitmap);
		notifBuilder.setWhen(System.currentTimeMillis());
		notifBuilder.setAutoCancel(true);
		notifBuilder.setOngoing(true);// 增加按住不能清除
		
		String text = "";
		// The counter suffix appears only once retryCount passes 1. For example, maxRetries 3 and
		// retryCount 2 give "(3/2)...", with maxRetries printed first.
		if(MailApp.retryCount > 1) {
			text = "(" + MailApp.maxRetries + "/" + MailApp.retryCount + ")...";
		}

		// 设置通知内容
		initRemoteViews();
		remoteViews.setTextViewText(IdRes.sending_title, application.getString(StringRes.sending_mail) + ":" + account.getDescription() + " " + text);
		// timeInt is treated as a percentage, shown as text and on a bar whose maximum is 100.
		remoteViews.setTextViewText(IdRes.sending_progress_text, timeInt + "%");
		remoteViews.setProgressBar(IdRes.sending_progress_bar, 100, timeInt, false);
        notifBuilder.setTicker("");
        notifBuilder.setContent(remoteViews);
        
        try{
			// Each update replaces the previous progress notification in place. Any exception from
			// posting is printed and not passed on.
			notificationManager.notify(-9000, notifBuilder.getNotification());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void notifyWhileSendingAdd(Account account) {
		if(!account.isShowSendNotification()) {
			return;
		}
		// Raised before the suffix check, so the first added send sees 1 and resets the bar to 0%.
		// Later sends keep the current bar and only add the "(max/count)..." suffix.
		MailApp.retryCount ++;
		
		Bitmap bitmap = BitmapFactory.decodeResource(K9.app.getResources(), DrawableRes.notification_icon_large);
		Notification.Builder notifBuilder;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notifBuilder = new Notification.Builder(application, channelId);
        }else{
            notifBuilder = new Notification.Builder(application);
        }
		notifBuilder.setSmallIcon(DrawableRes.notification_icon_small);
		notifBuilder.setLargeIcon(bitmap);
		notifBuilder.setWhen(System.currentTimeMillis());
		notifBuilder.setAutoCancel(true);
		notifBuilder.setOngoing(true);// 增加按住不能清除
		
		String text = "";
		if(MailApp.retryCount > 1) {
			text = "(" + MailApp.maxRetries + "/" + MailApp.retryCount + ")...";
		} else {
			remoteViews.setTextViewText(IdRes.sending_progress_text, "0%");
			remoteViews.setProgressBar(IdRes.sending_progress_bar, 100, 0, false);
		}
		// 设置通知内容
		remoteViews.setTextViewText(IdRes.sending_title, application.getString(StringRes.sending_mail) + ":" + account.getDescription() + " " + text);
		// Unlike notifyWhileSending, this posts a real ticker string when a send joins the queue.
		notifBuilder.setTicker(application.getString(StringRes.sending_mail_ticker));
        notifBuilder.setContent(remoteViews);
        
        try{
			notificationManager.notify(-9000, notifBuilder.getNotification());
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	// 定制：发完全部邮件，提示
	public void notifyWhileSendingDone(Account account) {
		// These flags are reset on every call, before the isShowSendNotification() and count checks.
		MailApp.notificationsEnabled = true;
		// Copies the failure flag before it is cleared further down.
		MailApp.backgroundSyncActive = MailApp.syncEnabled;
		if(!account.isShowSendNotification()){
			return;
		}
		// Waits until the two counters match. For example, with maxRetries 2, retryCount 1 returns
		// early and 2 goes on; both are then reset to 0 for the next batch.
		if(MailApp.maxRetries != MailApp.retryCount) {
			return;
		}
		MailApp.maxRetries = 0;
		MailApp.retryCount = 0;
		
		String text;
		// syncEnabled, set by notifySendFailed, chooses between the failure and the success text,
		// and is then cleared.
		if(MailApp.syncEnabled) {
			text = application.getString(StringRes.send_mail_failed);
		} else {
			text = application.getString(StringRes.send_mail_succeeded);
		}
		MailApp.syncEnabled = false;
		
		// Removes the progress notification before the result is posted.
		notificationManager.cancel(-9000);

		Bitmap bitmap = BitmapFactory.decodeResource(K9.app.getResources(), DrawableRes.notification_icon_large);
		Notification.Builder notifBuilder;
        if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            notifBuilder = new Notification.Builder(application, channelId);
        }else{
            notifBuilder = new Notification.Builder(application);
        }
		notifBuilder.setSmallIcon(DrawableRes.notification_icon_small);
		notifBuilder.setLargeIcon(bitmap);
		notifBuilder.setWhen(System.currentTimeMillis());
		notifBuilder.setAutoCancel(true);
		
		notifBuilder.setTicker(text);
		notifBuilder.setContentTitle(text);
		notifBuilder.setContentText(account.getDescription());

		// 跳转
		if(text.equals(application.getString(StringRes.send_mail_failed))) {
			String mAccountName = account.getEmail();
			String folderName = "";
			// Accounts whose email contains the domain checked here open the inbox; all others
			// open drafts.
			if(mAccountName.contains("@189.cn")){
				folderName = account.getInboxFolderName();
			} else {
				folderName = account.getDraftsFolderName();
			}
            Intent intent = MainFunctionActivity.folderIntent(application, account.getUuid(), folderName);
            // The request code is the account number, the same one notifyAccount uses for its
            // PendingIntent.
            PendingIntent pendingIntent = PendingIntent.getActivity(application, account.getAccountNumber(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            notifBuilder.setContentIntent(pendingIntent);
        } // otherwise, don't jump to another interface
        
        NotificationSetting notifySetting = account.getNotificationSetting();
        String ringtoneURI = null;
        long[] vibrate = null;
        // The LED color is used without checking the isLed() switch, and sound and vibration stay
        // null. The result therefore only blinks 100 ms on, 100 ms off (ledSwitch 1), unless
        // K9.isQuietTime() is true.
        Integer ledColor = notifySetting.getLedColor();
        boolean alert = true;

        applyAlertSettings(notifBuilder, ringtoneURI, vibrate, ledColor, 1, alert);
        
        try{
			// On success the result is posted and cancelled at once, so nothing stays in the
			// shade. A failure stays until it is tapped, because auto-cancel is set.
			notificationManager.notify(-3000, notifBuilder.getNotification());
			if(text.equals(application.getString(StringRes.send_mail_succeeded))) {
				// 发送成功时不保留通知
				notificationManager.cancel(-3000);
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void synchronizeMailboxFailed(Account account, String folder,
			String folderStatus, Exception e) {
		super.synchronizeMailboxFailed(account, folder, folderStatus, e);
		account.setRingNotified(false);
	}

	@Override
	public void synchronizeMailboxFinished(Account account, String folder,
			int totalMessagesInMailbox, int numNewMessages) {
		super.synchronizeMailboxFinished(account, folder, totalMessagesInMailbox,
				numNewMessages);
		account.setRingNotified(false);
	}

	/**
	 * Binds to the sending_notification layout, whose sending_title, sending_progress_text and
	 * sending_progress_bar views the send methods fill.
	 */
	private void initRemoteViews() {
		remoteViews = new RemoteViews(application.getPackageName(), LayoutIds.sending_notification);
	}
	
}
