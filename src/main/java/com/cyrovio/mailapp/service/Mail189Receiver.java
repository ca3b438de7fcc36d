/*
 * Handles SMS arrival and connectivity-change broadcasts for CoreReceiver. An SMS whose sender
 * starts with either of two number prefixes is shown as a notification with its text. A
 * connectivity change is passed to FlowReportService, and startId is returned as null because it
 * was handed to the service.
 */
package com.cyrovio.mailapp.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;
import android.telephony.SmsMessage;

import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.fsck.k9.service.CoreReceiver;

public class Mail189Receiver extends CoreReceiver{
	
	
	public void showNotification(Context context, int id, String title, String content,
            boolean isSmsNotification) {
        // Vibration and the default sound are added only for SMS notifications; tapping opens
        // MainFunctionActivity with an empty account extra.
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context)
        .setAutoCancel(true)
        .setSmallIcon(id)
        .setTicker(content)
        .setWhen(System.currentTimeMillis());

        if (isSmsNotification) {
            final Vibrator mVibrator = (Vibrator)context.getSystemService(Context.VIBRATOR_SERVICE);
            
            // Waits 100 ms, vibrates 10 ms, pauses 100 ms, then vibrates 1000 ms; -1 plays the
            // pattern once.
            long[] array = {100, 10, 100, 1000};
            mVibrator.vibrate(array,-1);
        	builder.setDefaults(Notification.DEFAULT_SOUND);
        }

        Intent i = new Intent(context, MainFunctionActivity.class);
        i.putExtra("account", "");
        // StringRes.sms_notification serves as both request code and notification id, so each new
        // notification replaces the last and FLAG_UPDATE_CURRENT refreshes the pending intent's
        // extras.
        PendingIntent pi = PendingIntent.getActivity(context, StringRes.sms_notification, i, PendingIntent.FLAG_UPDATE_CURRENT);
        builder
        .setContentTitle(title)
        .setContentText(content)
        .setContentIntent(pi);
        
        Notification notif = builder.build();
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.notify(StringRes.sms_notification, notif);
    }
	
	@Override
	public Integer receive(Context context, Intent intent, Integer startId) {
		String action = intent.getAction();
		if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
			try {
				SmsMessage[] msgs = null;  
				Bundle bundle = intent.getExtras();
				// Any exception or OutOfMemoryError, such as one from a missing pdus extra, is
				// swallowed and startId is returned unchanged.
				Object[] pdus = (Object[]) bundle.get("pdus");
				msgs = new SmsMessage[pdus.length];
				for (int i = 0; i < pdus.length; i++) {
					msgs[i] = SmsMessage.createFromPdu((byte[]) pdus[i]);
					String sender = msgs[i].getOriginatingAddress();
					if(sender != null) {
						if (sender.startsWith("10659189") || sender.startsWith("10658139")) {
							String content = msgs[i].getDisplayMessageBody();
							if (content != null) {
								// Passes false, so this notification gets neither vibration nor
								// the default sound.
								showNotification(context, DrawableRes.notification_icon, "189邮箱提醒", content, false);
								// Stops at the first matching message, so one broadcast shows at
								// most one notification.
								break;
							}
						}
					}
				}
			} catch (OutOfMemoryError e) {
				
			} catch (Exception e) {
				
			}
			
		}else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
			FlowReportService.connectivityChange(context, startId);
			startId = null;
		}

		return startId;
	}
}
