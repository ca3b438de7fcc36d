/*
 * Shows the launch splash screen, runs the consent steps, then hands off to StartupCheckRunnable,
 * which picks the next screen and finishes this activity. onCreate starts background tasks, parses
 * any deep-link URI into package-visible fields and sets up the splash ad. It then shows the
 * agreement dialog or the permission dialog, or arms a 3.5 second timer that posts
 * startupRunnable. When the window gains focus, an upgrade check may run on a worker thread; its
 * listener callbacks are moved to the UI thread to show an upgrade prompt and download progress,
 * launch the installer, or fall through to scheduleStart. The flags paused, destroyed3 and
 * dialogShowing gate tryStartMain, while startupDone and startupHandled make later runs of
 * startupRunnable return at once.
 */
package com.cyrovio.mailapp.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn21.android.frameworks.upgrade.AppUpgradeFramework;
import com.cn21.android.frameworks.upgrade.AppUpgradeListener;
import com.cn21.android.frameworks.upgrade.CheckResult;
import com.cn21.android.frameworks.upgrade.DownloadPackageProgress;
import com.cn21.android.sharabletask.AccessSwitchTask;
import com.cn21.android.sharabletask.AdActivityTask;
import com.cn21.android.sharabletask.ContactRefreshTask;
import com.cn21.android.sharabletask.ReceivingConfTask;
import com.cn21.android.sharabletask.UserAgreementTask;
import com.cn21.android.sharabletask.WhitelistHostTask;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.task.AutoBackupTask;
import com.cyrovio.ads.listener.AdViewListener;
import com.cyrovio.ads.manage.AdManager;
import com.cyrovio.ads.view.YidaAdEnterScreenView;
import com.cyrovio.mailapp.AnimRes;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.business.BusinessVoCenter;
import com.cyrovio.mailapp.gesturelock.GesturePasswordStore;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.cyrovio.mailapp.push.PushBindState;
import com.cyrovio.mailapp.push.PushManager;
import com.cyrovio.mailapp.view.AgreementDialog;
import com.cyrovio.mailapp.view.picker.PickerDialog;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

/**
 * 启动页
 */
public class MainActivity extends K9Activity {
    /**
     * Created in checkUpgrade and cleared in onDestroy. installApk returns early when it is null,
     * so an install step arriving after destruction starts nothing.
     */
    private AppUpgradeFramework upgradeFramework;
    /**
     * Latest progress object from upgrade step 3. While it is non-null, onResume restarts the
     * once-a-second progress loop if onStop removed it.
     */
    private DownloadPackageProgress downloadProgress;
    /**
     * Package-visible because StartupCheckRunnable skips its hand-off while this download dialog
     * is showing.
     */
    Dialog progressDialog;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * The progress loop and installApk post to this handler, while startup posts go to
     * mainHandler, so removing callbacks from one never cancels the other.
     */
    private Handler handler = new Handler();
    /**
     * Null when no progress loop exists. updateProgress creates it lazily, and onStop removes and
     * nulls it.
     */
    private Runnable progressUpdater = null;
    /**
     * Set once the permission dialog is shown and never reset here, so onWindowFocusChanged stops
     * starting the upgrade check in this instance.
     */
    private boolean permissionShown = false;
    /**
     * Set only when checkUpgrade actually launches the upgrade thread, so later focus changes do
     * not start a second run.
     */
    private boolean upgradeStarted = false;
    /**
     * True while an upgrade prompt, download dialog or agreement dialog is up; tryStartMain does
     * nothing while it is set.
     */
    private boolean dialogShowing = false;
    /**
     * Read and set by StartupCheckRunnable. Once true, any later run of startupRunnable returns
     * immediately.
     */
    boolean startupDone = false;
    /**
     * Set by StartupCheckRunnable when it hands control to the fingerprint flow or finishes for
     * lack of network, which also stops later runs.
     */
    boolean startupHandled;
    /**
     * Set at the start of onDestroy; tryStartMain and the generic upgrade error path check it
     * before scheduling work.
     */
    private boolean destroyed3 = false;
    /**
     * Tracks onPause/onResume; tryStartMain does not schedule the hand-off while this is true.
     */
    private boolean paused = false;

    Context context;
    /**
     * Package-visible so StartupCheckRunnable can drop its run while either dialog is showing.
     */
    PickerDialog permissionDialog;
    AgreementDialog agreementDialog;
    private Dialog resumeDialog;
    // for Ads
    private View adContainer;
    private ImageView adImage;
    private YidaAdEnterScreenView adEnterView;
    /**
     * Deep-link values filled by handleIntentUri. host stays null without a URI, and
     * StartupCheckRunnable treats any non-empty host as a deep link.
     */
    String host = null;
    String openAccount = null;
    String folder = null;
    String messageId = null;
    String refresh = null;
    /**
     * Set by StartupCheckRunnable to the current account on the fingerprint path.
     * AccountResultRunnable updates and saves it, and the ad click listeners pass it when adding a
     * login token.
     */
    Account account;

    /**
     * Filled only for the openModule host. module selects the target screen in
     * StartupCheckRunnable, and moduleUrl is used by its web page case.
     */
    String module = null;
    String moduleUrl = null;
    /**
     * Taken from the launch intent extra written by start3; when true, StartupCheckRunnable shows
     * a start toast before navigating.
     */
    boolean shouldToast = false;
    /**
     * Launch time captured in onCreate; scheduleStart(true) measures the splash duration from it.
     */
    private long startTime = 0;
    private Handler mainHandler = new Handler();
    /**
     * The single hand-off runnable. Every path posts this same instance, so removeCallbacks in
     * scheduleStart, onDestroy and the ad click listeners cancels any pending run.
     */
    private Runnable startupRunnable = new StartupCheckRunnable(this);
    /**
     * Splash timer from scheduleSplashDismiss. Its task runs on the Timer's own thread, so it only
     * posts to mainHandler.
     */
    private Timer timer;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before anything else because the dialogs, ad setup and StartupCheckRunnable all
        // read context.
        this.context = this;
        super.onCreate(savedInstanceState);
        this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(LayoutIds.activity_main);

        Preferences prefs = Preferences.getPreferences(this);
        Account account = prefs.getDefaultAccount();

        // The default account read here is a local variable, not the account field, which stays
        // null until StartupCheckRunnable sets it.
        Mail189App.cloudManager.reportAddActive(account, "start");

        // These background tasks start on every launch, whichever screen follows.
        refreshAccounts();
        startAccessSwitchTask();
        startWhitelistHostTask();

        startUtilTask();

        startReceivingConfTask();
        startContactRefreshTask();
        // get data from url
        Intent it = getIntent();
        // The deep-link fields are parsed now but only read later, when startupRunnable runs.
        Uri uri = it.getData();
        handleIntentUri(uri);
        shouldToast = it.getBooleanExtra("extra_should_toast", false);
        // Reference point for the 2500 ms minimum splash time enforced by scheduleStart.
        startTime = System.currentTimeMillis();
        initAds();
        initSplashAd();

        // The agreement dialog is needed if the general agreement flag was never set, or if the
        // flag for this version name is missing while UserAgreementTask.isAgreed() returns true.
        // onAgree sets both flags.
        boolean showAgreement = !CommonUtils.getPrefBoolean(context, "agreement_tips_dialog")
                || (!CommonUtils.getPrefBoolean(context, "agreement_tips_dialog_" + CommonUtils.getVersionName(context))
                && UserAgreementTask.isAgreed());

        if (showAgreement) {// doesn't agree with the agreement
            showAgreementDialog();
        } else if (CommonUtils.hasAllPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})
                && CommonUtils.getPrefBoolean(context, "permission_tips_dialog")) {
            // Storage permission is granted and the permission tips flag is set, so no dialog is
            // needed and the splash timer starts right away.
            scheduleSplashDismiss();
        } else {
            // Otherwise the permission dialog appears at most once per seven days: 7*24*60*60*1000
            // is 604,800,000 ms, which fits in an int. A stored time of 0 means it was never
            // shown. If it was shown eight days ago, the difference of 691,200,000 exceeds the
            // limit and it appears again.
            long initTimeFormat = initTimeFormat();
            long timeNew = System.currentTimeMillis();
            if (initTimeFormat == 0 || timeNew - initTimeFormat > 7 * 24 * 60 * 60 * 1000) {//记录了保存时间,大于7天，显示一次
                showPermissionDialog();
            } else {
                scheduleSplashDismiss();
            }
        }
        // Clears the suspended state of the application object each time this screen is created.
        Mail189App app = (Mail189App) getApplication();
        if (app != null) app.setAppSuspended(false);
    }

    @SuppressLint("NewApi")
    @Override
    protected void onDestroy() {
        // Set first so a tryStartMain or error runnable that runs later sees the activity as gone.
        destroyed3 = true;

        // Cancels the splash timer and any pending hand-off so no startup navigation fires after
        // destruction; startupRunnable is then nulled.
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
        if (startupRunnable != null) {
            mainHandler.removeCallbacks(startupRunnable);
            startupRunnable = null;
        }
        // Clears the shared flag that checkUpgrade uses to skip a second run, so a later launch
        // can check again.
        PushBindState.getInstance().setBinding(false);
        super.onDestroy();

        // Stops any running upgrade and drops its listener and this activity's references to it,
        // so installApk sees null and does nothing.
        if (upgradeFramework != null) {
            upgradeFramework.forceCancel();
            upgradeFramework.setUpgradeListener(null);
            upgradeFramework = null;
        }

        downloadProgress = null;

        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        dialogShowing = false;
    }

    /**
     * Back finishes the splash at once instead of waiting for the hand-off.
     */
    @Override
    public void onBackPressed() {
        finish();
    }

    /**
     * The splash never shows the gesture lock itself; StartupCheckRunnable opens the lock screen
     * when a gesture password is stored.
     */
    @Override
    protected boolean isGestureLockEnabled() {
        return false;
    }

    @Override
    protected void applyStatusBarColor() {
        // do nothing
    }

    /**
     * While paused, tryStartMain is a no-op; onResume clears the flag.
     */
    @Override
    protected void onPause() {
        paused = true;

        super.onPause();
    }

    /**
     * Request code 1234 is used by the ad click listeners to open web pages. On return, the
     * hand-off is posted with no extra delay.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1234) {
            scheduleStart(false);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (resumeDialog != null && resumeDialog.isShowing()
                && CommonUtils.hasAllPermissions(context, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE})) {
            resumeDialog.dismiss();

            scheduleStart(false);
            return;
        }
        // onStop drops the progress loop, so if a download is still tracked, the loop restarts
        // when the screen returns.
        if (downloadProgress != null && progressUpdater == null)
            updateProgress();

        paused = false;
    }

    /**
     * Stops the once-a-second progress refresh while the screen is not visible. Nulling
     * progressUpdater lets updateProgress build a new loop later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (progressUpdater != null) {
            handler.removeCallbacks(progressUpdater);
            progressUpdater = null;
        }
    }

    /**
     * Upgrade checking waits for window focus. It is skipped once a run has started or after the
     * permission dialog has been shown in this instance.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus && !upgradeStarted && !permissionShown) {
            checkUpgrade();
        }
    }

    /**
     * Builds the progress loop once and runs it on the UI thread. Each run reads the shared
     * DownloadPackageProgress and reposts itself every 1000 ms until the bytes received reach the
     * total.
     */
    private final void updateProgress() {
        if (downloadProgress != null) {
            if (progressUpdater == null) {
                progressUpdater = new Runnable() {
                    @Override
                    public void run() {
                        // The first tick opens the download dialog if showProgressDialog has not
                        // already done so.
                        if (progressDialog == null) {
                            showProgressDialog();
                        }

                        final long bytesRecv = downloadProgress.getBytesRecv();
                        final long bytesTotal = downloadProgress.getBytesTotal();
                        final String progressStr = formatSize(bytesRecv) + "/" + formatSize(bytesTotal);
                        // Once received >= total, the runnable stops reposting; with a total of 0
                        // and nothing received, it stops on the first tick.
                        boolean finished = (bytesRecv >= bytesTotal);

                        if (!finished) {
                            // The percentage is truncated to an int. For 512000 of 1048576 bytes,
                            // 48.8 shows as 48, and the text reads 500.00KB/1.00MB.
                            progressBar.setProgress((int) (((float) bytesRecv / (float) bytesTotal) * 100f));
                            progressText.setText(progressStr);
                            handler.postDelayed(this, 1000);
                        }
                    }
                };
            }

            // runOnUiThread runs at once when already on the UI thread and posts otherwise;
            // upgrade callbacks may call this from another thread.
            runOnUiThread(progressUpdater);
        }
    }

    /**
     * Starts automatic backup; nothing in this activity waits for it.
     */
    private void startUtilTask() {
        AutoBackupTask task = new AutoBackupTask();
        task.startAutoBackup();
    }

    private void startAccessSwitchTask() {
        new AccessSwitchTask(null).start(null);
    }

    private void startReceivingConfTask() {
        new ReceivingConfTask(null).start(null);
    }

    private void startWhitelistHostTask() {
        new WhitelistHostTask(null).start(null);
    }

    /**
     * Configures the ad manager singleton before initSplashAd uses the enter-screen view. Logging
     * and location mode are off, phone mode is on, and the app id and secret come from string
     * resources.
     */
    private void initAds() {
        AdManager.setLogMode(false);

        AdManager adManager = AdManager.getInstance();
        adManager.init(this, getResources().getString(StringRes.ad_app_id),
                getResources().getString(StringRes.ad_app_secret));
        adManager.setAdEventHandledByAccessParty(true);
        adManager.enablePhoneMode(this);
        adManager.setLocationMode(this, false);
    }

    /**
     * Builds the download dialog and keeps its bar and text for the progress loop. Back can cancel
     * the dialog, but taps outside it cannot.
     */
    private void showProgressDialog() {
        View dialogContent = getLayoutInflater().inflate(LayoutIds.upgrade_progress_dialog, null);
        progressBar = (ProgressBar) dialogContent.findViewById(IdRes.upgrade_progress_bar);
        progressText = (TextView) dialogContent.findViewById(IdRes.upgrade_progress_text);
        progressDialog = new Dialog(this, MiscRes.progress_dialog_theme);
        progressDialog.setContentView(dialogContent);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);
        // Cancelling does not stop the download directly. It asks for confirmation, and only the
        // yes button cancels the upgrade and continues startup; the no button, or dismissing the
        // confirmation, reopens the progress dialog.
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                String title = context.getResources().getString(StringRes.upgrade_cancel_title);
                String msg = context.getResources().getString(StringRes.upgrade_cancel_message);
                String positive = context.getResources().getString(StringRes.dialog_confirm);
                String negative = context.getResources().getString(StringRes.dialog_cancel);

                DialogUtils.showConfirmDialog(MainActivity.this, title, msg, positive, negative, new DialogUtils.ConfirmCallback() {
                    @Override
                    public void yesClicked(TextView textView, Dialog dialog) {
                        dialog.dismiss();

                        progressDialog.dismiss();
                        // dialogShowing must be cleared before tryStartMain, or the hand-off would
                        // be skipped.
                        dialogShowing = false;

                        if (upgradeFramework != null)
                            upgradeFramework.forceCancel();

                        tryStartMain();
                    }

                    @Override
                    public void cancelClicked(TextView textView) {
                        progressDialog.show();
                        dialogShowing = true;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        progressDialog.show();
                        dialogShowing = true;
                    }
                });
            }
        });
        // dialogShowing blocks tryStartMain, and the visible dialog also makes
        // StartupCheckRunnable return early.
        progressDialog.show();
        dialogShowing = true;
    }

    /**
     * Chooses between rotating marketing images, the enter-screen ad and a default image. The ad
     * container starts hidden and is shown only by AdEventListener.onReceiveAd.
     */
    private void initSplashAd() {
        findViewById(IdRes.splash_layout);
        adImage = (ImageView) findViewById(IdRes.splash_image);
        adContainer = findViewById(IdRes.ad_container);

        adEnterView = (YidaAdEnterScreenView) findViewById(IdRes.ad_enter_screen_view);

        adEnterView.setAnimationDefault();
        // This 2500 ms matches the minimum splash time in scheduleStart.
        adEnterView.setWaitingDuration(2500);
        adEnterView.setScaleType(ImageView.ScaleType.CENTER_CROP);

        String password = GesturePasswordStore.loadPassword(this);
        if (TextUtils.isEmpty(password)) {
            adEnterView.setClickable(true);
            adEnterView.setFocusable(true);
            adImage.setClickable(true);
        } else {
            adEnterView.setClickable(false);
            adEnterView.setFocusable(false);
            adImage.setClickable(false);
        }

        boolean isShown = AdActivityTask.isAdShown("AppStartAdListInfo_", "MarketingActivity");
        adContainer.setVisibility(View.GONE);
        ArrayList<ActivityInfo.ActivityData> billData = AdActivityTask.loadBillActivities("AppStartAdListInfo_", "MarketingActivity", false, "");
        if (billData != null && billData.size() > 0) {
            // The rotation index is the stored index plus one. With three entries, stored indices
            // 0 and 1 show images 1 and 2. Stored 2 gives 3, equal to the size: if isShown, that
            // launch shows the enter-screen ad and stores 3, and the next launch computes 4, which
            // wraps to entry 0. If not isShown, 3 wraps to 0 directly.
            int index = AdActivityTask.getAdIndex("AppStartAdListInfo_", "MarketingActivity") + 1;
            if (index == billData.size() && isShown) {
                adImage.setVisibility(View.GONE);
                adEnterView.setAdEnterScreenListener(new AdEventListener());
            } else {
                if (index >= billData.size())
                    index = 0;

                ActivityInfo.ActivityData data = billData.get(index);
                adImage.setVisibility(View.VISIBLE);
                String bgUrl = data.bgUrl;
                String url = data.url;

                // Loads the entry's background image with Glide, center-cropped; a click opens the
                // entry's url through AdBannerClickListener.
                com.bumptech.glide.DrawableTypeRequest<String> r = com.bumptech.glide.Glide.with(context)
                        .load(bgUrl);
                r.centerCrop();
                r.into(adImage);
                adImage.setOnClickListener(new AdBannerClickListener(url));
            }
            // Stores the index actually used, which equals the size in the ad case, for the next
            // launch.
            AdActivityTask.setAdIndex("AppStartAdListInfo_", "MarketingActivity", index);
        } else {
            // With no marketing entries, isShown chooses between the enter-screen ad and the
            // default splash image.
            if (isShown) {
                adImage.setVisibility(View.GONE);
                adEnterView.setAdEnterScreenListener(new AdEventListener());
            } else {
                adImage.setVisibility(View.VISIBLE);
                adImage.setImageResource(DrawableRes.splash_default_image);
            }
        }
    }

    /**
     * Hands off with the minimum splash delay, but only while resumed, not destroyed and with no
     * dialog open. Callers that must proceed regardless call scheduleStart directly.
     */
    private void tryStartMain() {
        if (!paused && !destroyed3 && !dialogShowing)
            scheduleStart(true);
    }

    /**
     * Called from the upgrade listener at step 5, which may run off the UI thread, so the work is
     * posted. It also clears the shared flag so checkUpgrade can run again.
     */
    private void onUpgradeFinished() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                tryStartMain();
                PushBindState.getInstance().setBinding(false);
            }
        });
    }

    /**
     * Opens the marketing entry's url in a web page for result 1234 after cancelling the splash
     * timer and the pending hand-off, so startup resumes through onActivityResult. An empty url
     * makes the click do nothing.
     */
    private class AdBannerClickListener implements View.OnClickListener {
        private String url;

        public AdBannerClickListener(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View v) {
            if (!TextUtils.isEmpty(url)) {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                mainHandler.removeCallbacks(startupRunnable);
                String urlWithToken = WebLinkHelper.appendLoginToken(context, url, account);
                WebPageActivity.startForResult(context, urlWithToken, true, 1234);
            }
        }

    }

    private void scheduleSplashDismiss() {
        // 注册推送
        try {
            // Failures in push registration or reporting are only logged and do not stop the
            // splash from proceeding.
            PushManager pm = PushManager.getInstance(getApplicationContext());
            pm.registerPush(this);
            Mail189App.cloudManager.startReporting();
        } catch (Exception e) {
            Log.i("k9", "Permissions Request e:" + e.getMessage());
        }

        // 启动统计
        AppStatistic.initApp(this);

        // A new Timer replaces the field; onDestroy, the ad click paths and upgrade step 2 cancel
        // it.
        timer = new Timer();

        TimerTask task = new TimerTask() {
            @Override
            public void run() {// 执行启动跳转
                // Timer threads are not the UI thread, so the hand-off is posted to mainHandler
                // instead of running here.
                mainHandler.post(startupRunnable);
            }
        };

        // Fires once after 3500 ms unless an ad click or an upgrade prompt cancels the timer
        // first.
        timer.schedule(task, 3500);
    }// end of scheduleSplashDismiss

    /**
     * Handles enter-screen ad callbacks. Closing the ad posts the hand-off at once. A click of
     * type 1 with a url opens the web page the same way as AdBannerClickListener. Receipt or
     * failure switches which view is visible.
     */
    private class AdEventListener extends AdViewListener {
        @Override
        public void onCloseAd() {
            mainHandler.post(startupRunnable);
        }

        @Override
        public void onClickAd(int value, String url) {
            if (value == 1 && !TextUtils.isEmpty(url)) {
                if (timer != null) {
                    timer.cancel();
                    timer.purge();
                }
                mainHandler.removeCallbacks(startupRunnable);
                String urlWithToken = WebLinkHelper.appendLoginToken(context, url, account);
                WebPageActivity.startForResult(context, urlWithToken, true, 1234);
            }
        }

        @Override
        public void onReceiveAd(String url) {
            adContainer.setVisibility(View.VISIBLE);
            adImage.setVisibility(View.GONE);
        }

        @Override
        public void onReceiveFailed(int arg0) {
            adContainer.setVisibility(View.GONE);
            adImage.setImageResource(DrawableRes.splash_ad_failed_image);
        }
    }// end AdEventListener

    /**
     * Requests a business data sync for each configured account accepted by
     * AccountUtils.is189Account; a null or empty account list does nothing.
     */
    private void refreshAccounts() {
        Account[] accounts = Preferences.getPreferences(this).getAccounts();
        if (null != accounts && accounts.length > 0)
            for (int i = 0; i < accounts.length; i++) {
                if (AccountUtils.is189Account(accounts[i])) {
                    BusinessVoCenter.getInstance().requestSyncBusinessVo(accounts[i], null);
                }
            }
    }

    private void startContactRefreshTask() {
        new ContactRefreshTask(null).start(null);
    }

    /**
     * Agreeing records both the general flag and the per-version flag, so the check in onCreate
     * passes on later launches of this version. It then applies the same seven-day permission rule
     * as onCreate. Disagreeing finishes the activity.
     */
    private void showAgreementDialog() {
        agreementDialog = new AgreementDialog(context, MiscRes.tips_dialog_theme);
        agreementDialog.setListener(new AgreementDialog.AgreementListener() {
            @Override
            public void onAgree() {
                CommonUtils.markPrefFlag(context, "agreement_tips_dialog");
                CommonUtils.markPrefFlag(context, "agreement_tips_dialog_" + CommonUtils.getVersionName(context));
                long initTimeFormat = initTimeFormat();
                long timeNew = System.currentTimeMillis();
                if (initTimeFormat == 0 || timeNew - initTimeFormat > 7 * 24 * 60 * 60 * 1000) {//记录了保存时间,大于7天，显示一次
                    showPermissionDialog();
                } else {
                    scheduleSplashDismiss();
                }
            }

            @Override
            public void onDisagree() {
                finish();
            }
        });

        dialogShowing = true;
        agreementDialog.show();
    }

    /**
     * Confirming starts the splash timer. permissionShown and the saved show time are set before
     * the dialog appears, so focus changes during it do not start the upgrade check, and the next
     * prompt waits seven days.
     */
    private void showPermissionDialog() {
        permissionDialog = new PickerDialog(context, MiscRes.tips_dialog_theme);
        permissionDialog.setConfirmListener(new PickerDialog.OnConfirmListener() {
            @Override
            public void onConfirm() {
                scheduleSplashDismiss();
            }
        });

        permissionShown = true;
        savePermissionTipsTime();
        permissionDialog.show();
    }

    /**
     * Runs only with storage permission. On a version code change, it resets the recorded
     * first-use time and saves it. With no network, or while the shared binding flag shows a run
     * in progress, it falls through to tryStartMain. Otherwise it marks a run as started and runs
     * the upgrade framework on a new thread, whose listener callbacks drive the rest.
     */
    private void checkUpgrade() {

        if (!CommonUtils.hasAllPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}))
            return;
        // 启动统计
        AppStatistic.initApp(this);
        //获取App第一次启动时间
        int currentVersion = -1;
        PackageInfo packageInfo = null;
        try {
            packageInfo = getPackageManager().getPackageInfo(this.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // A failed package lookup leaves currentVersion at -1 and skips the version bookkeeping.
        if (packageInfo != null) {
            currentVersion = packageInfo.versionCode;
            Date curDate = new Date();
            long currentTimeMillis = curDate.getTime();
            if (Mail189App.lastAppVersionCode != currentVersion) {// 安装升级,刷新应用启动时间
                Mail189App.lastAppVersionCode = currentVersion;
                Mail189App.firstUseTime = currentTimeMillis;
                SharedPreferences preferences = Preferences.getPreferences(this).getPreferences();
                SharedPreferences.Editor editor = preferences.edit();
                Mail189App.savePreferences(editor);
                editor.commit();
            }
        }
        if (CommonUtils.getActiveConnectedNetwork(this) == null) {
            CommonUtils.showShortToast(getApplicationContext(),
                    getString(StringRes.network_unavailable));
            tryStartMain();
            return;
        }
        // The flag is set before the worker starts and cleared in onUpgradeFinished and onDestroy,
        // so a second check while a run is in flight goes straight to startup.
        if (PushBindState.getInstance().getBinding()) {
            tryStartMain();
            return;
        }

        upgradeStarted = true;

        upgradeFramework = new AppUpgradeFramework(this);

        PushBindState.getInstance().setBinding(true);

        Thread upgradeThread = new Thread() {
            @Override
            public void run() {
                String appCode = context.getResources().getString(
                        StringRes.upgrade_app_code);

                upgradeFramework.setUpgradeListener(new AppUpgradeListener() {

                    @Override
                    public boolean onStepChanged(int step, Object obj) {
                        // Step 2 carries the check result. The splash timer is cancelled so the
                        // hand-off cannot fire under the prompt. false is returned here while
                        // every other step returns true; the prompt later calls continueUpgrade or
                        // forceCancel.
                        if (step == 2) {
                            if (timer != null) {
                                timer.cancel();
                                timer.purge();
                            }
                            // 检查更新完成，显示版本更新信息
                            showUpgradeDialog((CheckResult) obj);

                            return false;
                        } else if (step == 3) {
                            // Steps 3, 4 and 5 pass the progress object, the downloaded file and
                            // completion; each handler moves its UI work to the main thread.
                            onDownloadProgress((DownloadPackageProgress) obj);
                        } else if (step == 4) {
                            installApk((File) obj);
                        } else if (step == 5) {
                            onUpgradeFinished();
                        }

                        return true;
                    }

                    @Override
                    public void onStatusChanged(int status, Object obj) {
                        // Statuses -1 and 1 carry an exception and end the flow in onUpgradeError;
                        // other statuses are ignored.
                        if (status == -1 || status == 1) {
                            onUpgradeError((Exception) obj);
                        }
                    }
                });
                upgradeFramework.runUpgrade(appCode, "7", "1");
            }
        };

        upgradeThread.start();
    }

    /**
     * 读取权限提示框的显示时间
     *
     * @return 显示时间，未显示过为0
     */
    public long initTimeFormat() {
        // Read from the same preferences and key that savePermissionTipsTime writes.
        SharedPreferences preferences = Preferences.getPreferences(this).getPreferences();
        return preferences.getLong("permission_tips_show_time", 0);
    }

    /**
     * 保存时间
     */
    public void savePermissionTipsTime() {
        // commit writes synchronously, so the time is stored before the dialog shows.
        SharedPreferences preferences = Preferences.getPreferences(this).getPreferences();
        SharedPreferences.Editor edit = preferences.edit();
        edit.putLong("permission_tips_show_time", System.currentTimeMillis());
        edit.commit();
    }

    /**
     * Removes any pending hand-off first, so at most one is queued. With needsDelay, the splash
     * lasts at least 2500 ms from startTime: after 1000 ms have elapsed the delay is 1500 ms, and
     * after 3000 ms it is 0. With needsDelay false, the hand-off posts with no delay.
     */
    private void scheduleStart(boolean needsDelay) {
        mainHandler.removeCallbacks(startupRunnable);
        long delay = 0;
        if (needsDelay) {
            long now = System.currentTimeMillis();
            long elapse = now - startTime;
            long requiredElapse = 2500;
            if (elapse < requiredElapse)
                delay = requiredElapse - elapse;
        }
        mainHandler.postDelayed(startupRunnable, delay);
    }

    /**
     * Keeps the progress object for onResume, then starts the loop or runs it again.
     */
    private void onDownloadProgress(DownloadPackageProgress obj) {
        downloadProgress = obj;
        updateProgress();
    }

    /**
     * Shown through runIfActive. A cancel button label is supplied only when mForceUpdate is 1.
     * Yes continues the upgrade and opens the download dialog. Dismissing the prompt cancels the
     * upgrade, then finishes the activity when mForceUpdate is 0 or continues startup when it is
     * 1.
     */
    private void showUpgradeDialog(final CheckResult checkResult) {
        runIfActive(new Runnable() {
            @Override
            public void run() {
                final int mForceUpdate = checkResult.mForceUpdate;
                String negative = "";
                if (mForceUpdate == 1) {
                    negative = context.getResources().getString(StringRes.upgrade_cancel_button);
                }
                String title = context.getResources().getString(StringRes.upgrade_dialog_title);
                String positive = context.getResources().getString(StringRes.upgrade_confirm_button);

                // Set before showing so a tryStartMain call does nothing while the prompt is up.
                dialogShowing = true;

                DialogUtils.showCharSequenceConfirmDialog(MainActivity.this, title, checkResult.mTipsContent
                        , positive, negative, new DialogUtils.ConfirmCallback() {
                    @Override
                    public void yesClicked(TextView textView, Dialog dialog) {
                        upgradeFramework.continueUpgrade();
                        dialog.dismiss();
                        dialogShowing = false;
                        showProgressDialog();
                    }

                    @Override
                    public void cancelClicked(TextView cancelButn) {
                        upgradeFramework.forceCancel();
                        dialogShowing = false;
                        tryStartMain();
                    }

                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialogShowing = false;
                        upgradeFramework.forceCancel();
                        if (mForceUpdate == 0) {
                            finish();
                        } else if (mForceUpdate == 1) {
                            tryStartMain();
                        }
                    }
                });

            }
        });
    }

    /**
     * Posted to handler so it runs on the main thread, and does nothing if onDestroy has already
     * cleared upgradeFramework. Android 7.0 and later get a FileProvider content URI with the
     * read-grant flag; older versions get a file URI. The activity finishes whether or not an
     * installer activity was found.
     */
    private void installApk(final File apkFile) {
        Log.v("upgrade", "已启动升级包安装");
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (upgradeFramework == null)
                    return;

                Intent localIntent = new Intent("android.intent.action.VIEW");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {//Android 7.0以上
                    Uri contentUri = FileProvider.getUriForFile(context, "com.cyrovio.mail189.fileprovider", apkFile);
                    localIntent.setDataAndType(contentUri, "application/vnd.android" + ".package-archive");
                } else {
                    localIntent.setDataAndType(Uri.fromFile(apkFile), "application/vnd.android" + ".package-archive");
                }
                localIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                try {
                    startActivity(localIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

                finish();
            }
        });
    }

    /**
     * Same as start3.
     */
    public static void actionStart(Context context, boolean shouldToast) {
        start3(context, shouldToast);
    }

    /**
     * context must be an Activity: the cast for the exit animation runs after startActivity, so a
     * non-Activity context starts this screen and then throws ClassCastException.
     */
    public static void start3(Context context, boolean shouldToast) {
        Intent intent = new Intent(context, MainActivity.class);
        intent.putExtra("extra_should_toast", shouldToast);
        context.startActivity(intent);
        ((Activity) context).overridePendingTransition(0, AnimRes.main_exit_anim);//退出动画
    }

    /**
     * A null exception or a user cancellation does nothing here. A missing file or a package
     * mismatch only schedules the hand-off; any other error also dismisses the download dialog and
     * clears dialogShowing first. All three paths use scheduleStart(true), which ignores paused
     * and dialogShowing, so only StartupCheckRunnable's own dialog checks still apply.
     */
    private void onUpgradeError(Exception e) {
        Log.v("upgrade", "升级流程已停止");

        if (e != null && !(e instanceof AppUpgradeFramework.UpUserCancelException)) {
            if (e instanceof FileNotFoundException) {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        scheduleStart(true);
                    }
                });
            } else if (e instanceof AppUpgradeFramework.CheckApkNotMatchException) {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        scheduleStart(true);
                    }
                });
            } else {
                runIfActive(new Runnable() {
                    @Override
                    public void run() {
                        if (destroyed3 || isFinishing())
                            return;

                        if (progressDialog != null && progressDialog.isShowing()) {
                            dialogShowing = false;
                            progressDialog.dismiss();
                        }
                        if (upgradeFramework != null) {
                            upgradeFramework.isCanceled();
                        }
                        scheduleStart(true);
                    }
                });

                e.printStackTrace();
            }
        }
    }

    /**
     * Only the openFolder and openModule hosts fill the other fields. Any other host is still
     * stored, and StartupCheckRunnable treats it as a deep link. For openFolder, refresh defaults
     * to 0 and folder to INBOX when absent, and startChannel goes to the application's pendingText
     * for later reporting.
     */
    private void handleIntentUri(Uri uri) {
        if (uri != null) {
            host = uri.getHost();
            if ("openFolder".equals(host)) {
                openAccount = Uri.decode(uri.getQueryParameter("account"));
                folder = Uri.decode(uri.getQueryParameter("folder"));
                messageId = Uri.decode(uri.getQueryParameter("msid"));
                refresh = Uri.decode(uri.getQueryParameter("refresh"));
                // 推送打开 发起方标识
                Mail189App.pendingText = Uri.decode(uri.getQueryParameter("startChannel"));
                AppStatistic.trackEvent(getApplicationContext(), "Invoice_All");
                if (TextUtils.isEmpty(refresh)) {
                    refresh = "0";
                }

                if (TextUtils.isEmpty(folder)) {
                    folder = "INBOX";
                }
            } else if ("openModule".equals(host)) {
                openAccount = Uri.decode(uri.getQueryParameter("account"));
                module = Uri.decode(uri.getQueryParameter("module"));
                moduleUrl = Uri.decode(uri.getQueryParameter("url"));
            }
        }
    }

    /**
     * Below 1024 bytes, the number is returned with no unit. Larger sizes get two decimals in the
     * default locale with KB, MB or GB: 1536 gives 1.50KB, and 1048576 gives 1.00MB.
     */
    private final String formatSize(long bytes) {
        final double kb = 1024;
        final double mb = kb * 1024;
        final double gb = mb * 1024;

        if (bytes < kb) {
            return String.valueOf(bytes);
        } else if (bytes < mb) {
            return String.format("%.2fKB", (double) bytes / kb);
        } else if (bytes < gb) {
            return String.format("%.2fMB", (double) bytes / mb);
        } else {
            return String.format("%.2fGB", (double) bytes / gb);
        }
    }
}
