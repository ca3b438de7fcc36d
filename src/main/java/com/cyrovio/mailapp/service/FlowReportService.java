/*
 * Runs traffic-usage reporting as a service driven by intents whose ACTION_EXTRA names the job.
 * The static helpers build such an intent and start the service through startForegroundService
 * from API 26, which is why onCreate posts a foreground notification there. startService reads
 * connectivity once, then does one of four things. It either reports and schedules the next
 * refresh alarm, reschedules from the stored last report time, updates the app-wide WiFi fields
 * and reports after a network change, or cancels the alarm. The wake lock field is shared by
 * acquireWakeLock and releaseWakeLock, both synchronized on the service.
 */
package com.cyrovio.mailapp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.report.FlowManager;
import com.fsck.k9.Preferences;
import com.fsck.k9.helper.power.TracingPowerManager;
import com.fsck.k9.helper.power.TracingPowerManager.TracingWakeLock;
import com.fsck.k9.service.BootReceiver;
import com.fsck.k9.service.CoreService;

import java.io.IOException;

public class FlowReportService extends CoreService {

	
	/**
	 * 上报间隔时间
	 */
	private static final long CLOUD_REPORT_INTERVAL_TIME = 10*60*1000L;
	
	/**
	 * Starts the service with the cancel action, which removes the refresh alarm; any exception
	 * from starting is printed and swallowed, so the caller sees no failure.
	 */
	public static void actionCancel(Context context, Integer startId) {
		try {
            Intent i = new Intent();
			i.setClass(context, FlowReportService.class);
			i.putExtra(ACTION_EXTRA, "com.cyrovio.mailapp.intent.action.FLOW_SERVICE_CANCEL");
			CoreService.addWakeLockId(context, i , startId, false);			
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				context.startForegroundService(i);
			} else {
				context.startService(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Builds the same class and REFRESH_REPORT extra that scheduleReport uses when it schedules,
	 * so BootReceiver.cancelIntent receives a matching intent.
	 */
	private void cancelRefreshAlarm() {
		Intent i = new Intent(getApplication(), FlowReportService.class);
		i.putExtra(ACTION_EXTRA, "com.cyrovio.mailapp.intent.action.FLOW_SERVICE_REFRESH_REPORT");
		BootReceiver.cancelIntent(this, i);
	}
	
	public static void connectivityChange(Context context, Integer startId) {
		try {
            Intent i = new Intent();
            i.setClass(context, FlowReportService.class);
            i.putExtra(ACTION_EXTRA, "com.cyrovio.mailapp.intent.action.FLOW_SERVICE_CONNECTIVITY_CHANGE");
            CoreService.addWakeLockId(context, i , startId, false);			
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				context.startForegroundService(i);
			} else {
				context.startService(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private TracingWakeLock wakeLock = null;
	
	/**
	 * Nulls the field after release so a second call does nothing.
	 */
	public synchronized void releaseWakeLock() {
		if (wakeLock != null) {
			wakeLock.release();
			wakeLock = null;
		}
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		try {
			// From API 26 a service started with startForegroundService must call startForeground,
			// so a channel and an empty notification with id 1 are created here. Any failure is
			// printed and the service carries on.
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				String CHANNEL_ONE_ID = "mailServiceId";  
				String CHANNEL_ONE_NAME = "mailService";  
				NotificationChannel notificationChannel = null;  
				notificationChannel = new NotificationChannel(CHANNEL_ONE_ID, CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);  
				NotificationManager manager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);  
				manager.createNotificationChannel(notificationChannel);  
				Notification notification = new Notification.Builder(this.getApplicationContext(), CHANNEL_ONE_ID).build();  
				startForeground(1, notification);  
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public int startService(Intent intent, int startId) {
		ConnectivityManager connectivityManager = (ConnectivityManager) getApplication()
				.getSystemService(CONNECTIVITY_SERVICE);
	
		// Online only when an active network exists and is in the CONNECTED state; a missing
		// ConnectivityManager counts as offline.
		boolean isOnline = false;
		if (connectivityManager != null) {
			NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
			if ((networkInfo != null)
					&& (networkInfo.getState() == NetworkInfo.State.CONNECTED)) {
				isOnline = true;
			}
		}
	
		String action = intent.getStringExtra(ACTION_EXTRA);

		if ("com.cyrovio.mailapp.intent.action.FLOW_SERVICE_REFRESH_REPORT".equals(action)) {
			// The wake lock covers only the report and is released in finally, even when
			// reportFlow throws. An IOException is dropped, and the next alarm is scheduled
			// whether or not the device is online.
			if (isOnline) {
				acquireWakeLock();
				try {
					FlowManager.getInstance().reportFlow();
				} catch (IOException e) {
					
				} finally {
					releaseWakeLock();
				}
				scheduleReport(isOnline, startId, false, true);
			} else {
				scheduleReport(isOnline, startId, false, true);
			}
		} else if ("com.cyrovio.mailapp.intent.action.FLOW_SERVICE_RESCHEDULE_REPORT".equals(action)) {
			// Passing reschedule true bases the next alarm on the saved last report time rather
			// than on now.
			scheduleReport(isOnline, startId, true, false);
		} else if ("com.cyrovio.mailapp.intent.action.FLOW_SERVICE_CONNECTIVITY_CHANGE".equals(action)) {
			if (isOnline) {
				NetworkInfo nfo = null;
				nfo = CommonUtils.getActiveConnectedNetwork(getApplicationContext());
				// Cleared first so it stays null on a non-WiFi network; on WiFi it becomes the
				// reported SSID, or an empty string if reading it throws.
				Mail189App.wifiSsid = null;
				if(nfo != null && nfo.getType() == ConnectivityManager.TYPE_WIFI) {
					//wifi
					Mail189App.onWifi = true;
					
					//保存wifi Ssid
					WifiManager wifiManger = null;
					wifiManger = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
					if(wifiManger != null) {
						try {
							WifiInfo info = wifiManger.getConnectionInfo();
							if(info != null) {
								Mail189App.wifiSsid = info.getSSID();
							}
						} catch (Exception e) {
							Mail189App.wifiSsid = "";
						}
					}
				} else {
					//mobile || other
					Mail189App.onWifi = false;
				}
				
				// The cloud flag is set through the executor, while the report below runs directly
				// in this call.
				applyNetworkState(true, startId);
				// 网络连接状态改变时,需要重新上报
				try {
					FlowManager.getInstance().reportFlow();
				} catch (IOException e) {
					e.printStackTrace();
				}
				
			} else {
				// Being offline after a network change stops the service without reporting.
				stopSelf();
			}
		} else if ("com.cyrovio.mailapp.intent.action.FLOW_SERVICE_CANCEL".equals(action)) {
			cancelRefreshAlarm();
		}
		
		// START_NOT_STICKY: if the process is killed, the service is not restarted until a new
		// intent arrives.
		return START_NOT_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	/**
	 * Same as the other helpers, except that it passes true to addWakeLockId.
	 */
	public static void startRescheduleReport(Context context, Integer startId) {
		try {
            Intent i = new Intent();
            i.setClass(context, FlowReportService.class);
            i.putExtra(ACTION_EXTRA, "com.cyrovio.mailapp.intent.action.FLOW_SERVICE_RESCHEDULE_REPORT");
            CoreService.addWakeLockId(context, i , startId, true);			
			if (android.os.Build.VERSION.SDK_INT >= 26) {
				context.startForegroundService(i);
			} else {
				context.startService(i);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Stores the current time under the key that scheduleReport reads; commit writes
	 * synchronously.
	 */
	public static void saveLastReportTime(Context context) {
		long currTime = System.currentTimeMillis();
        SharedPreferences.Editor editor = Preferences.getPreferences(context).getPreferences().edit();
        editor.putLong("FlowReportService.lastReportTime", currTime);
        editor.commit();
	}

	/**
	 * Runs through CoreService.execute with the given startId. With no accounts the refresh alarm
	 * is cancelled; otherwise a REFRESH_REPORT intent is scheduled at nextCheck.
	 */
	private void scheduleReport(final boolean isOnline, final Integer startId, final boolean reschedule, final boolean refresh) {
		 execute(getApplication(), new Runnable() {
			 @Override
			 public void run() {
				 final Preferences prefs = Preferences.getPreferences(FlowReportService.this);
				 long lastReportTime = prefs.getPreferences().getLong("FlowReportService.lastReportTime", -1);
				 // The saved time is used only when reschedule is set and a time was stored.
				 // Example: a saved 5,000,000 ms gives 5,600,000. With no saved time (-1), or with
				 // reschedule false, it is now + 600,000 ms.
				 long nextCheck = ((lastReportTime == -1 || !reschedule) ? System.currentTimeMillis(): lastReportTime) + CLOUD_REPORT_INTERVAL_TIME;
				 if(refresh) {
					 if (prefs.getAccounts().length <= 0) {
						 //当前没有邮箱账号了,取消定时
						 cancelRefreshAlarm();
					 } else {
						 Intent i = new Intent(getApplication(), FlowReportService.class);
						 i.putExtra(ACTION_EXTRA, "com.cyrovio.mailapp.intent.action.FLOW_SERVICE_REFRESH_REPORT");
						 BootReceiver.scheduleIntent(FlowReportService.this, nextCheck, i);
					 }
				 } else {
					 if (prefs.getAccounts().length <= 0) {
						 //当前没有邮箱账号了,取消定时
						 cancelRefreshAlarm();
					 } else {
						 Intent i = new Intent(getApplication(), FlowReportService.class);
						 i.putExtra(ACTION_EXTRA, "com.cyrovio.mailapp.intent.action.FLOW_SERVICE_REFRESH_REPORT");
						 BootReceiver.scheduleIntent(FlowReportService.this, nextCheck, i);
					 }
				 }
			 }
		 }, 60 * 1000, startId);
	}
	
	private void applyNetworkState(final boolean isOnline, final Integer startId) {
        execute(getApplicationContext(),
                new Runnable() {
                    @Override
                    public void run() {
                        Mail189App.setCloudEnabled(getApplicationContext(), isOnline);
                    }
                }, 60 * 1000, startId);
    }
	
	/**
	 * The new lock is acquired before the old one is released, so coverage has no gap. It is not
	 * reference-counted, so a single release frees it, and the ten-minute timeout frees it even if
	 * releaseWakeLock is never called.
	 */
	public synchronized void acquireWakeLock() {
		TracingWakeLock oldLock = wakeLock;
		wakeLock = TracingPowerManager.getPowerManager(this).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
				"FlowReportService wakeLockAcquire");
		wakeLock.setReferenceCounted(false);
		wakeLock.acquire(CLOUD_REPORT_INTERVAL_TIME);
		if (oldLock != null) {
			oldLock.release();
		}
	}
}
