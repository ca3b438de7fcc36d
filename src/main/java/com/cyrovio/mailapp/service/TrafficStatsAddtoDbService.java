/*
 * Periodically commits traffic statistics for the active account and schedules itself again about
 * every ten minutes. actionReschedule and actionCancel start the service with a tag in
 * ACTION_EXTRA, and startService dispatches on that tag. The insert tag holds a wake lock while
 * FlowManager commits or snapshots traffic, then schedules the next insert from the current time.
 * The reschedule tag schedules an insert relative to the last recorded report time, and the cancel
 * tag removes the pending insert. Schedules go through BootReceiver, and the time of the last
 * successful commit is kept in shared preferences under LAST_REPORT_TIME.
 */
package com.cyrovio.mailapp.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.PowerManager;
import android.text.format.DateUtils;

import app.task.Logger;

import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.report.FlowManager;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;
import com.fsck.k9.helper.power.TracingPowerManager;
import com.fsck.k9.service.BootReceiver;
import com.fsck.k9.service.CoreService;

/**
 * @spec 提交流量并写入数据库服务
 */
public class TrafficStatsAddtoDbService extends CoreService {
	
	/**
	 * Tags are carried in the ACTION_EXTRA extra, not as the intent action; startService compares
	 * against these strings.
	 */
	private static final String ACTION_TRAFFICSTATS_INSERT = "com.cyrovio.mailapp.intent.action.TRAFFICSTATS_SERVICE_INSERT";

    private static final String ACTION_TRAFFICSTATS_RESCHEDULE = "com.cyrovio.mailapp.intent.action.TRAFFICSTATS_SERVICE_RESCHEDULE";
    
    private static final String ACTION_TRAFFICSTATS_CANCEL = "com.cyrovio.mailapp.intent.action.TRAFFICSTATS_SERVICE_CANCEL";
    
    /**
     * Preference key for the wall-clock time of the last successful commit; recordReportTime
     * writes it and scheduleNextReport reads it.
     */
    private static final String LAST_REPORT_TIME = "TrafficStatsService.lastReportTime";
    
    /**
     * 600000 ms, which is ten minutes, added to the base time to get each next report time.
     */
    private static final int REPORT_FREQUENCY = 10 * 60 * 1000;
    
    /**
     * Set only while an insert runs. Acquire and release are both synchronized on the service, so
     * replacing the lock and releasing it cannot interleave.
     */
    private TracingPowerManager.TracingWakeLock wakeLock = null;
    
	/**
	 * 过10分钟提交流量，并记录流量入库
	 * @param context
	 * @param startId
	 */
	public static void actionReschedule(Context context, Integer startId) {
	    try {
	        Intent i = new Intent();
	        i.setClass(context, TrafficStatsAddtoDbService.class);
	        i.putExtra(ACTION_EXTRA, ACTION_TRAFFICSTATS_RESCHEDULE);

	        CoreService.addWakeLockId(context, i, startId, true);
	        // From API 26 on, a service started in the background has to use
	        // startForegroundService, which is why onCreate calls startForeground.
	        if (Build.VERSION.SDK_INT >= 26) {
	            context.startForegroundService(i);
	        } else {
	            context.startService(i);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	
	}
	
	/**
	 * 取消定时提交流量
	 * @param context
	 * @param startId
	 */
	public static void actionCancel(Context context, Integer startId) {
	    try {
	        Intent i = new Intent();
	        i.setClass(context, TrafficStatsAddtoDbService.class);
	        i.putExtra(ACTION_EXTRA, ACTION_TRAFFICSTATS_CANCEL);

	        CoreService.addWakeLockId(context, i, startId, false);
	        if (Build.VERSION.SDK_INT >= 26) {
	            context.startForegroundService(i);
	        } else {
	            context.startService(i);
	        }
	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	
	}
	
	/**
	 * Built the same way as the intent scheduleNextReport schedules (same class and same insert
	 * tag), so BootReceiver can cancel that pending schedule.
	 */
	private void cancelInsertIntent() {
	    Intent i = new Intent(getApplication(), TrafficStatsAddtoDbService.class);
	    i.putExtra(ACTION_EXTRA, ACTION_TRAFFICSTATS_INSERT);
	    BootReceiver.cancelIntent(this, i);
	}
	
	/**
	 * Does nothing when no lock is held. Clearing the field means a later acquireWakeLock has no
	 * previous lock to release.
	 */
	public synchronized void releaseWakeLock() {
        if (null != wakeLock) {
            wakeLock.release();
            wakeLock = null;
        }
    }

	@Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            //如果版本大于等于26，需要设置Notification
            if (Build.VERSION.SDK_INT >= 26) {
                String CHANNEL_ONE_ID = "mailServiceId";
                String CHANNEL_ONE_NAME = "mailService";
                NotificationChannel notificationChannel = null;
                notificationChannel = new NotificationChannel(CHANNEL_ONE_ID,
                        CHANNEL_ONE_NAME, NotificationManager.IMPORTANCE_HIGH);
                NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                manager.createNotificationChannel(notificationChannel);
                Notification notification = new Notification.Builder(getApplicationContext(), CHANNEL_ONE_ID)
                        .build();
                startForeground(1, notification);
            }

        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int startService(Intent intent, int startId)
    {

        // An intent without the extra yields null, matches none of the branches and just returns
        // START_NOT_STICKY.
        String action = intent.getStringExtra(CoreService.ACTION_EXTRA);
        if (ACTION_TRAFFICSTATS_INSERT.equals(action)) {
            //写入数据库
            acquireWakeLock();
            Logger.debug("flowcheck", "ACTION_TRAFFICSTATS_INSERT");
        	try {
                Mail189App app = (Mail189App) getApplicationContext();
                String currentUserEmail = app.getActiveAccountEmail();
                // With no active account email, traffic is only snapshotted. With one, a
                // successful commitFlow records the report time, and a failed one keeps the
                // earlier time.
                if (currentUserEmail == null) {
                	FlowManager.getInstance().snapshotTraffic();
                } else if(FlowManager.getInstance().commitFlow(currentUserEmail)){
                	recordReportTime(getApplicationContext());
                }
            } finally {
            	releaseWakeLock();
            }
            // Base is now: an insert that finishes at 1000000 ms schedules the next one for
            // 1600000 ms.
            scheduleNextReport(startId, false, true);//下次执行时间为当前时间的10分钟之后
        } else if (ACTION_TRAFFICSTATS_RESCHEDULE.equals(action)) {
            // Base is the recorded last report time when one exists: a last report at 5000000 ms
            // gives 5600000 ms, even if that moment has already passed.
            scheduleNextReport(startId, true, false);//在周期内的X秒之时执行， 下次执行时间为当前周期时间为基准的10分钟后
        } else if (ACTION_TRAFFICSTATS_CANCEL.equals(action)) {
            cancelInsertIntent();
        }
        // The platform does not restart the service if it is killed; continuity relies on the
        // schedule registered with BootReceiver.
        return android.app.Service.START_NOT_STICKY;
    }
    
    /**
     * commit writes synchronously, so the time is stored before this method returns.
     */
    public static void recordReportTime(Context context) {
        long currentTime = System.currentTimeMillis();
        SharedPreferences sp = Preferences.getPreferences(context).getPreferences();
        SharedPreferences.Editor editor = sp.edit();
        editor.putLong(LAST_REPORT_TIME, currentTime);
        editor.commit();
    }
    
    /**
     * Runs through the inherited execute with the caller's start id. In either runCheck branch, an
     * insert is scheduled for nextReportTime when at least one account exists, and the pending
     * insert is cancelled when there is none.
     */
    private void scheduleNextReport(final Integer startId, final boolean useLastReport, final boolean runCheck) {
        execute(getApplication(), new Runnable() {

            @Override
            public void run() {
                Preferences prefs = Preferences.getPreferences(TrafficStatsAddtoDbService.this);
                // -1 means no report has been recorded yet. In that case, or when useLastReport is
                // false, the current time becomes the base.
                long nextReportTime = prefs.getPreferences().getLong(LAST_REPORT_TIME, -1);
                long currentTime = System.currentTimeMillis();
                if (nextReportTime == -1 || !useLastReport) {
                	nextReportTime = currentTime;
                }
                nextReportTime += REPORT_FREQUENCY;
                if (runCheck) {
                    Account[] accounts = prefs.getAccounts();
                    if(accounts.length > 0) {
                        Intent i = new Intent(getApplication(), TrafficStatsAddtoDbService.class);
                        i.putExtra(ACTION_EXTRA, ACTION_TRAFFICSTATS_INSERT);
                        BootReceiver.scheduleIntent(TrafficStatsAddtoDbService.this, nextReportTime, i);
                    } else {
                        cancelInsertIntent();
                    }
                }else{
                	Account[] accounts = prefs.getAccounts();
                    if (accounts.length>0) {
                        Intent i = new Intent(getApplication(), TrafficStatsAddtoDbService.class);
                        i.putExtra(ACTION_EXTRA, ACTION_TRAFFICSTATS_INSERT);
                        BootReceiver.scheduleIntent(TrafficStatsAddtoDbService.this, nextReportTime, i);
                    } else {
                        cancelInsertIntent();
                    }
                }
            }

        }, 60000, startId);
    }
    
    /**
     * Takes the new lock before releasing the previous one, so the device is never left without a
     * lock in between. The lock is not reference counted, so one release frees it, and the
     * ten-minute timeout frees it if release never happens.
     */
    public synchronized void acquireWakeLock() {
        TracingPowerManager.TracingWakeLock tempWakeLock = wakeLock;
        // allocate 10mins
        TracingPowerManager wakeLockManager = TracingPowerManager.getPowerManager(this);
        wakeLock = wakeLockManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
            "TrafficStats_AddtoDb_Service wakeLockAcquire");
        wakeLock.setReferenceCounted(false);
        wakeLock.acquire(DateUtils.MINUTE_IN_MILLIS * 10);
        if (null != tempWakeLock) {
            tempWakeLock.release();
        }
    }
}
