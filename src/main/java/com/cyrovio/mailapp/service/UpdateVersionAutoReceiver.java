/*
 * Schedules and runs automatic app-update checks and shows an install notification for a
 * downloaded package. startAutoCheck sets at most one randomly timed alarm per day and may show
 * the notification again for a package downloaded the day before. onReceive handles two triggers:
 * a connectivity broadcast that reaches Wi-Fi while a result cached off Wi-Fi is pending, and the
 * daily alarm identified by its extra. Both triggers are gated on the flavor and on the
 * wifiAutoDownloadUpgrade flag, and both use the PushBindState binding flag as a busy marker
 * around runUpgradeCheck. runUpgradeCheck drives the upgrade framework through a listener whose
 * steps cache, clear or act on results. All state lives in the update_auto_check preferences file.
 */
package com.cyrovio.mailapp.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;

import app.calendar.cache.DateUtils;

import com.cn21.android.frameworks.upgrade.AppUpgradeFramework;
import com.cn21.android.frameworks.upgrade.AppUpgradeListener;
import com.cn21.android.frameworks.upgrade.CheckResult;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.JsonUtils;
import com.cyrovio.mailapp.AppFlavor;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.push.PushBindState;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UpdateVersionAutoReceiver extends BroadcastReceiver {

    /**
     * 每天在9点之后随机1到10个小时的时间点检查更新
     */
    private static final int WAITING_MIN = 60 * 60 * 1000;
    /**
     * WAITING_MIN is one hour (3600000 ms), so START_TIME is 9 hours (32400000 ms) after the day
     * start.
     */
    private static final int START_TIME = 9 * WAITING_MIN;

    private static final String UPDATE_AUTO_CHECK_PREF = "update_auto_check";

    /**
     * Holds the JSON of a CheckResultCacheData, saved when a check result arrives while Wi-Fi is
     * not connected.
     */
    private static final String CHECK_RESULT_CACHE_KEY = "check_result_cache";
    
    //下次检查更新时间的key
    private static final String CHECK_UPDATE_TIME_KEY = "check_update_time";
    
    //更新md5值
    private static final String UPDATE_PACKAGE_MD5_KEY = "update_package_md5";
    
    //更新下载时间
    private static final String UPDATE_PACKAGE_DOWNLOAD_TIME_KEY = "update_package_download_time";
    
    //更新主题
    private static final String UPDATE_PACKAGE_SUBJECT_KEY = "update_package_subject";
    
    //更新内容
    private static final String UPDATE_PACKAGE_CONTENT_KEY = "update_package_content";
    
    /**
     * The alarm carries checkUpdateAction in this extra instead of as the intent action, so
     * onReceive tells it apart from the connectivity broadcast by reading the extra.
     */
    static String actionExtraKey = "action_extra_str";
    static String checkUpdateAction = "com.cyrovio.mailapp.service.UpdateVersionAutoService.checkUpdate";

    static SimpleDateFormat dateFormatLog = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");
    
    /**
     * Day-level pattern used to test whether two timestamps fall on the same calendar day in the
     * default time zone.
     */
    static SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    
    /**
     * Set at step 2 of the listener and read at step 4, so step 4 needs a step 2 on Wi-Fi before
     * it. It is reset to null after step 4.
     */
    CheckResult checkResult = null;
    
    /**
     * Pairs a check result with the time it was obtained. saveCheckResultCache stores it as JSON
     * and loadCheckResultCache reads it back.
     */
    class CheckResultCacheData {
        
        public CheckResultCacheData(long checkResultTime, CheckResult checkResult) {
            mCheckResult = checkResult;
            mCheckResultTime = checkResultTime;
        }
        
        long mCheckResultTime;
        
        CheckResult mCheckResult;
    }
    
    public UpdateVersionAutoReceiver() {
        super();
    }
    
    private void clearCheckResultCache(Context context) {
        SharedPreferences p = context
                .getSharedPreferences(UPDATE_AUTO_CHECK_PREF,
                        Context.MODE_PRIVATE);
        // Locks on the preferences object, as the save and load methods do, so that cache writes
        // and reads do not interleave.
        synchronized (p) {
            SharedPreferences.Editor editor = p.edit();
            editor.remove(CHECK_RESULT_CACHE_KEY);
            editor.commit();
        }
    }

    /**
     * 在当天随机找一个时间点，设置检查更新的闹钟
     * @param context
     */
    public static void scheduleUpdateCheck(Context context) {
        // Uses the stored check time as a per-day marker: if it is already on today's date, the
        // method returns without scheduling anything.
        SharedPreferences p = context
                .getSharedPreferences(UPDATE_AUTO_CHECK_PREF,
                        Context.MODE_PRIVATE);

        SharedPreferences.Editor mEditor = p.edit();
        Date todayTimeTag = DateUtils.getTodayStartGmt8();
        boolean isTodayCheck = false;
        long nextCheckUpdateTime = p.getLong(CHECK_UPDATE_TIME_KEY, -1);
        // A missing value (-1) or a stored time on a different day means today has no check
        // scheduled yet.
        if (nextCheckUpdateTime == -1
                || !dateFormat.format(todayTimeTag).equals(
                        dateFormat.format(Long.valueOf(nextCheckUpdateTime)))) {
            isTodayCheck = true;
        }

        //安排今天的检查，晚于9AM，早于9点AM+10小时，设置检查周期的唤醒闹钟，否则忽略检查更新
        if (!isTodayCheck) {
            return;
        }

        // Math.random()*10 lies in [0,10), so waitHours is 1 to 10. For example, waitHours 3 gives
        // day start + 9 h + 3 h, which is 12:00, and the whole range runs from 10:00 to 19:00.
        final int waitHours = (int) (Math.random() * 10) + 1;

        //设置为在random hours后检查更新
        long checkAtNextTime = todayTimeTag.getTime() + START_TIME
                + waitHours * WAITING_MIN;
        // Saved before the delay check, so even a time that has already passed marks today as
        // handled.
        mEditor.putLong(CHECK_UPDATE_TIME_KEY, Long.valueOf(checkAtNextTime));
        mEditor.commit();
        
        long delayTime = checkAtNextTime - System.currentTimeMillis();
        
        // Example: if the app starts at 18:00 and 11:00 was picked, nothing fires today, and later
        // calls today return early because of the saved marker.
        if (delayTime < 0) {
            return;
        }

        AlarmManager alarmMgr = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);

        Intent alarmIntent = new Intent(context,
                UpdateVersionAutoReceiver.class);
        alarmIntent.putExtra(actionExtraKey, checkUpdateAction);

        // The fixed request code together with FLAG_UPDATE_CURRENT makes a later schedule replace
        // the earlier pending broadcast rather than add a second one.
        PendingIntent alarmPendingIntent = PendingIntent.getBroadcast(context,
                32, alarmIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        alarmMgr.set(AlarmManager.RTC_WAKEUP, checkAtNextTime,
                alarmPendingIntent);
    }

    /**
     * The listener reacts to step numbers given by the framework. Step 2 brings a CheckResult,
     * step 3 clears the cache, and step 4 brings the downloaded File together with the result kept
     * from step 2.
     */
    private void runUpgradeCheck(final Context context) {
        AppUpgradeFramework upgradeFramework = new AppUpgradeFramework(context);
        String productName = context.getResources().getString(StringRes.app_name);

        upgradeFramework
                .setUpgradeListener(new AppUpgradeListener() {

                    @Override
                    public void onStatusChanged(int status, Object args) {

                    }

                    @Override
                    public boolean onStepChanged(int step, Object args) {

                        Context me = context;
                        if (step == 2) {
                            // On Wi-Fi the result is kept for step 4. Otherwise it is cached with
                            // the current time and false is returned to the framework, and a later
                            // connectivity broadcast on Wi-Fi picks the cache up.
                            if(CommonUtils.isWifiConnected(me)){
                                checkResult = (CheckResult) args;
                            }
                            else{
                                saveCheckResultCache(me, new CheckResultCacheData(System.currentTimeMillis(), (CheckResult) args));
                                return false;
                            }
                        } else if (step == 3) {
                            clearCheckResultCache(me);
                        } else if (step == 4) {
                            final SharedPreferences p = me
                                    .getSharedPreferences(
                                            UPDATE_AUTO_CHECK_PREF,
                                            Context.MODE_PRIVATE);
                            String lastDownloadedPackageMd5 = p.getString(UPDATE_PACKAGE_MD5_KEY, null);
                            // The notification and the stored package details are only written
                            // when the package md5 differs from the last stored one, so the same
                            // package downloaded again does not notify twice.
                            if (lastDownloadedPackageMd5==null || !lastDownloadedPackageMd5.equals(checkResult.mPackageMd5)) {
                                SharedPreferences.Editor updateEditor = p.edit();
                                updateEditor
                                        .putLong(UPDATE_PACKAGE_DOWNLOAD_TIME_KEY, System.currentTimeMillis());
                                updateEditor.putString(UPDATE_PACKAGE_MD5_KEY, checkResult.mPackageMd5);
                                updateEditor.putString(UPDATE_PACKAGE_SUBJECT_KEY, checkResult.mSubject);
                                updateEditor.putString(UPDATE_PACKAGE_CONTENT_KEY, checkResult.mContent);
                                updateEditor.commit();
                                
                                showUpdateNotification(context, checkResult.mSubject, checkResult.mContent,
                                        (File) args);
                            }
                            checkResult = null;
                            
                        }

                        return true;
                    }

                });

        upgradeFramework.runUpgrade(productName, "7", "1");
    }

    /**
     * Shows the install notification again, at most once, on the day after a package was
     * downloaded.
     */
    public static void resumePendingInstall(Context context) {
        final SharedPreferences p = context
                .getSharedPreferences(UPDATE_AUTO_CHECK_PREF,
                        Context.MODE_PRIVATE);
        SharedPreferences.Editor mEditor = p.edit();
        
        long lastUpdateDownloadTime = p.getLong(UPDATE_PACKAGE_DOWNLOAD_TIME_KEY, -1);
        String packageMd5 = p.getString(UPDATE_PACKAGE_MD5_KEY, null);
        String lastUpdateSubject = p.getString(UPDATE_PACKAGE_SUBJECT_KEY, null);
        String lastUpdateContent = p.getString(UPDATE_PACKAGE_CONTENT_KEY, null);
        // -1 means no package has ever been recorded.
        if (lastUpdateDownloadTime == -1)
            return;

        String currentVersion = CommonUtils.getVersionName(context);
        File mUpdateDir = AppStorage.getUpdateDir();

        if (!mUpdateDir.exists()) {
            return;
        }
        File[] childFiles = mUpdateDir.listFiles();
        if (childFiles == null || childFiles.length == 0) {
            return;
        }

        // listFiles gives no guaranteed order, so when several files exist only whichever one
        // comes first is examined.
        File updateFile = childFiles[0];
        String fileName = updateFile.getName();
        if (!fileName.endsWith(".apk")) {
            return;
        }
        
        // When an md5 is stored, the file name must contain it. A name that contains the current
        // version name is skipped.
        if(packageMd5!=null && !fileName.contains(packageMd5)){
            return;
        }
        
        if (fileName.contains(currentVersion)) {
            return;
        }

        long now = System.currentTimeMillis();
        // Example: a download stored at T on day D passes only when today is day D+1.
        if (!dateFormat.format(lastUpdateDownloadTime + 24 * 60 * 60 * 1000)
                .equals(dateFormat.format(Long.valueOf(now)))) {
            return;
        }

        // Moving the stored time back 24 h makes T−24h+24h fall on day D, so later calls on D+1
        // and after fail the check above.
        mEditor.putLong(UPDATE_PACKAGE_DOWNLOAD_TIME_KEY,
                lastUpdateDownloadTime - 24 * 60 * 60 * 1000);
        mEditor.commit();

        showUpdateNotification(context, lastUpdateSubject, lastUpdateContent, updateFile);
    }

    @Override
    public void onReceive(final Context context, Intent intent) {
        if (!AppFlavor.isAutoUpdateEnabled()) {
            return;
        }

        String action = intent.getAction();
        String actionExtra = intent.getStringExtra(actionExtraKey);

        // Both triggers stop here unless the application-wide wifiAutoDownloadUpgrade flag is set.
        if (!Mail189App.wifiAutoDownloadUpgrade) {
            return;
        }

        // Acts only when Wi-Fi is connected and a cached result exists inside the 09:00–22:00
        // window.
        if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
            if (CommonUtils.isWifiConnected(context)) {
                CheckResultCacheData cacheData = loadCheckResultCache(context);
                if(cacheData == null || cacheData.mCheckResult == null) {
                    return;
                }
                
                // A cache from another day is removed from storage, but the copy already loaded
                // still leads to a full new check below.
                if(!dateFormat.format(System.currentTimeMillis()).equals(dateFormat.format(Long.valueOf(cacheData.mCheckResultTime)))) {
                    //超过一天，重新检查升级
                    clearCheckResultCache(context);
                }
                
                if(!isWithinUpdateWindow()) {
                    //不在检查窗口，退出
                    return;
                }
                
                // The binding flag marks a check in progress and is shared with the alarm path.
                // The executor task clears it in finally.
                if(PushBindState.getInstance().getBinding()) {
                    return;
                } else {
                    PushBindState.getInstance().setBinding(true);
                }
                
                ((Mail189App) K9.app).getSecondaryExecutor().execute(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            synchronized (cacheData.mCheckResult) {
                                if(cacheData.mCheckResult != null) {
                                    runUpgradeCheck(context);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            PushBindState.getInstance().setBinding(false);
                        }
                    }
                });
                
            }
        } else if (checkUpdateAction.equals(actionExtra)) {

            // Skips this alarm if another check holds the flag; the next day's alarm comes from a
            // later scheduleUpdateCheck.
            if (PushBindState.getInstance().getBinding()) {
                return;
            }

            PushBindState.getInstance().setBinding(true);

            try {
                // Records a changed version code together with a new first-use time and saves both
                // to the default preferences.
                PackageInfo pInfo = null;
                pInfo = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0);

                if (pInfo != null) {
                    int versionCode = pInfo.versionCode;
                    long currentTimeStamp = (new Date()).getTime();

                    if (Mail189App.lastAppVersionCode != versionCode) {
                        Mail189App.lastAppVersionCode = versionCode;
                        Mail189App.firstUseTime = currentTimeStamp;
                        Mail189App.savePreferences(Preferences.getPreferences(context).getPreferences()
                                .edit());
                    }

                }

            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }

            ((Mail189App) K9.app).getSecondaryExecutor().execute(new Runnable() {
                @Override
                public void run() {
                    PushBindState.getInstance().setBinding(true);

                    // Without an active network the flag is cleared and nothing runs. Otherwise
                    // finally clears it even if the check throws.
                    if (CommonUtils.getActiveConnectedNetwork(context) == null) {
                        PushBindState.getInstance().setBinding(false);
                        return;
                    }

                    try {
                        runUpgradeCheck(context);

                    } finally {
                        PushBindState.getInstance().setBinding(false);
                    }

                }
            });

        }

    }

    public static void startAutoCheck(Context context) {
        if (!AppFlavor.isAutoUpdateEnabled()) {
            return;
        }
        //安排检查更新
        scheduleUpdateCheck(context);
        //继续已显示未处理的更新
        resumePendingInstall(context);
    }

    /**
     * Falls back to the resource title and text when the given subject or content is blank.
     */
    public static void showUpdateNotification(Context context,
            String oaSubject, String oaContent, File updateFile) {
        
        NotificationManager notificationManager =
        (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        
        com.fsck.k9.helper.NotificationBuilder constructor = com.fsck.k9.helper.NotificationBuilder.createInstance(context);
        constructor.setSmallIcon(DrawableRes.ic_launcher);
        constructor.setLargeIcon(BitmapFactory.decodeResource(K9.app.getResources(), DrawableRes.ic_launcher_large));
        constructor.setWhen(System.currentTimeMillis());
        
        String temptitle = context.getResources().getString(StringRes.auto_update_notification_title_new);
        String tempText = context.getResources().getString(StringRes.auto_update_notification_content_new);
        constructor.setTicker(temptitle);
        
	    String title = oaSubject;
        if (com.fsck.k9.helper.StringHelper.isBlank(title)) {
            title = temptitle;
        }

        String content = oaContent;
        if (com.fsck.k9.helper.StringHelper.isBlank(content)) {
            content = tempText;
        }
        
        constructor.setContentTitle(title);
        constructor.setContentText(content);
        constructor.setAutoCancel(true);

        // 点击后进行打开
        Intent installIntent = new Intent(Intent.ACTION_VIEW);
        installIntent.setDataAndType(
                Build.VERSION.SDK_INT >= 24 ? FileProvider.getUriForFile(context,"com.cyrovio.mail189.fileprovider",updateFile)
        : Uri.fromFile(updateFile), "application/vnd.android.package-archive");
        installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The same id serves as the request code and the notification id, so a new update
        // notification replaces the previous one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context,
                StringRes.auto_update_notification_id, installIntent,
                PendingIntent.FLAG_UPDATE_CURRENT);
        constructor.setContentIntent(pendingIntent);

        Notification n = constructor.getNotification();
        n.flags = Notification.FLAG_AUTO_CANCEL;
        notificationManager.notify(StringRes.auto_update_notification_id, n);
    }

    /**
     * 当前时间是否在设定的检查时间窗口内，否则退出检查
     * @return
     */
    public static boolean isWithinUpdateWindow() {
        // Strict comparisons: exactly 09:00 or 22:00 after today's start counts as outside the
        // window.
        Date todayTimeTag = DateUtils.getTodayStartGmt8();

        //晚22点后不在检查
        long endOfTheDay = todayTimeTag.getTime() + 22 * 60 * 60 * 1000;
        
        long startofTheDay = todayTimeTag.getTime() + 9 * 60 * 60 * 1000;

        long currentTimeStamp = (new Date()).getTime();

        if (currentTimeStamp < endOfTheDay
                && currentTimeStamp > startofTheDay) {
            return true;
        }
        
        return false;
    }
    
    /**
     * Mode 0 is MODE_PRIVATE, the same file the other methods open.
     */
    private void saveCheckResultCache(Context context, CheckResultCacheData cacheData) {
        String cacheContent = JsonUtils.toJson(cacheData);
        SharedPreferences p = context.getSharedPreferences(UPDATE_AUTO_CHECK_PREF, 0);
        synchronized (p) {
            SharedPreferences.Editor editor = p.edit();
            editor.putString(CHECK_RESULT_CACHE_KEY, cacheContent);
            editor.commit();
        }
    }
    
    private static CheckResultCacheData loadCheckResultCache(Context context) {
        SharedPreferences p = context
                .getSharedPreferences(UPDATE_AUTO_CHECK_PREF,
                        Context.MODE_PRIVATE);
        String cacheContent = null;
        synchronized (p) {
            cacheContent = p.getString(CHECK_RESULT_CACHE_KEY, null);
        }
        // Returns null when nothing is cached, which onReceive treats as having no pending result.
        if(cacheContent != null) {
            return JsonUtils.fromJson(cacheContent, CheckResultCacheData.class);
        }
        return null;
    }
}
