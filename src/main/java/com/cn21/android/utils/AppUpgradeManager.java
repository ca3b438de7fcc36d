/*
 * Drives the app's self-upgrade on top of AppUpgradeFramework. startUpgrade records the installed
 * version, checks the network, shows a loading dialog and calls runUpgrade on a worker thread,
 * whose listener routes each reported step back here. A check result goes to UpgradeCheckRunnable,
 * which asks the user; on acceptance CheckDialogCallback resumes the framework and opens the
 * progress dialog. Download progress is then polled once a second, and a ready package is handed
 * to the system installer. The listener's UI work is posted through runOnUiThread or uiHandler,
 * and reset or cancelUpgrade tear down the shared dialog, framework and progress fields.
 */
package com.cn21.android.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cn21.android.frameworks.upgrade.AppUpgradeFramework;
import com.cn21.android.frameworks.upgrade.AppUpgradeListener;
import com.cn21.android.frameworks.upgrade.CheckResult;
import com.cn21.android.frameworks.upgrade.DownloadPackageProgress;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.MiscRes;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.activity.DialogUtils;
import com.cyrovio.mailapp.push.PushBindState;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Date;

public class AppUpgradeManager {
/**
 * Package-private so UpgradeCheckRunnable can store the update prompt it shows.
 */
Dialog checkDialog = null;
    private Dialog progressDialog;
    private DownloadPackageProgress downloadProgress;
    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds this
     * manager, so progress polls and the installer launch run on that thread; a thread without a
     * Looper makes construction throw.
     */
    private final Handler uiHandler = new Handler();
    /**
     * activity, finishOnExit and upgradeFramework are package-private because CheckDialogCallback
     * and CheckDialogCancelListener reach them through UpgradeCheckRunnable.owner.
     */
    Activity activity;
    /**
     * When true, several exit paths finish the activity: no update, no network, declining the
     * prompt, and every stopProgressUpdates call, which includes every reset.
     */
    boolean finishOnExit;
    /**
     * Passed unchanged as the third argument of runUpgrade.
     */
    String upgradeParam;

    /**
     * The one polling Runnable, kept so stopProgressUpdates can remove its pending posts; a
     * non-null value also tells resumeProgressUpdates that polling already exists.
     */
    private Runnable progressUpdater = null;
    private Dialog cancelDialog = null;
    private ProgressBar progressBar;
    private TextView progressText;
    AppUpgradeFramework upgradeFramework;
    private Runnable checkRunnable = null;
    private DialogUtils.LoadingDialog upgradeDialog;

    public AppUpgradeManager(Activity activity, boolean finishOnExit, String upgradeParam) {
        this.activity = activity;
        this.finishOnExit = finishOnExit;
        this.upgradeParam = upgradeParam;
    }

    /**
     * Called from the framework's listener, so the dismiss is posted to the UI thread;
     * upgradeDialog is assigned in startUpgrade before the worker thread starts.
     */
    private void dismissUpgradeDialog() {

        Runnable r = new Runnable() {
            @Override
            public void run() {
                upgradeDialog.dismiss();
            }
        };

        activity.runOnUiThread(r);
    }

    /**
     * Keeps the bar and text views in fields for the polling Runnable; opened by
     * CheckDialogCallback after the user accepts, or lazily by the first poll if none exists yet.
     */
    final void showProgressDialog() {
        LayoutInflater inflater = activity.getLayoutInflater();
        View view = inflater.inflate(LayoutIds.upgrade_progress_dialog, null);
        view.setVisibility(View.VISIBLE);
        progressBar = (ProgressBar) view.findViewById(IdRes.upgrade_progress_bar);
        progressText = (TextView) view.findViewById(IdRes.upgrade_progress_text);

        progressDialog = new Dialog(activity, MiscRes.upgrade_dialog_theme);
        progressDialog.setContentView(view);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setCancelable(true);

        progressDialog.setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Only the key-up of a non-repeated back press opens the confirmation; the
                // key-down alone does nothing here.
                if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0
                        && event.getAction() == KeyEvent.ACTION_UP) {

                    cancelDialog = DialogUtils.showConfirmDialog(activity, "警告", "是否取消升级？", "是", "否", new DialogUtils.ConfirmCallback() {
                        @Override
                        public void cancelClicked(TextView negativeButton) {
                            // Both the "no" button and cancelling the confirmation show the
                            // progress dialog again, because the back press itself has closed it
                            // (see the return below).
                            progressDialog.show();
                        }

                        @Override
                        public void yesClicked(TextView positiveButton, Dialog alertDialog) {
                            // Confirming cancels the framework and clears all download state
                            // through reset, which can also finish the activity.
                            reset();
                            alertDialog.dismiss();
                        }
                    });

                    cancelDialog.setOnCancelListener(new OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface arg0) {
                            progressDialog.show();
                        }
                    });
                }
                // Returning false leaves the event to the dialog's default handling; the dialog is
                // cancelable, so the back press also closes it.
                return false;
            }
        });
        progressDialog.show();
    }


    /**
     * Clears the push binding flag that startUpgrade set.
     */
    private void onNoUpdateNeeded() {
        Log.v("upgrade", "无需升级");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                showUpgradeSuccess();
                PushBindState.getInstance().setBinding(false);
            }
        });
    }


    private void showUpgradeSuccess() {
        CommonUtils.showShortToast(activity, activity.getString(StringRes.upgrade_no_update));
        // With finishOnExit, the "no update" toast ends the launch.
        if (finishOnExit) {
            activity.finish();
        }
    }

    /**
     * Reuses the same Runnable on each call, so a single reference covers every pending post that
     * stopProgressUpdates must remove.
     */
    private final void startProgressUpdates() {
        if (downloadProgress != null) {
            if (progressUpdater == null) {
                progressUpdater = new Runnable() {
                    @Override
                    public void run() {
                        // The first poll creates the dialog if the accept path has not done so
                        // yet.
                        if (progressDialog == null) {
                            showProgressDialog();
                        }
                        if (downloadProgress != null) {
                            long recv = downloadProgress.getBytesRecv();
                            long total = downloadProgress.getBytesTotal();
                            String progress = formatSize(recv) + "/" + formatSize(total);
                            // Reschedules itself after 1000 ms only while bytes remain; e.g. recv
                            // 512000 of total 1024000 sets the bar to 50 and the text to
                            // "500.00KB/1000.00KB". Once recv reaches total, polling stops without
                            // updating the views.
                            if (recv < total) {
                                progressBar.setProgress((int) ((recv * 1F) / total * 100));
                                progressText.setText(progress);
                                uiHandler.postDelayed(this, 1000);
                            }
                        }
                    }
                };
            }
            activity.runOnUiThread(progressUpdater);
        }
    }

    /**
     * Cancels and forgets the current upgrade; called after the installer launch and when the user
     * confirms cancelling a download.
     */
    public void reset() {
        // Must run before upgradeFramework and progressDialog are nulled, because cancelUpgrade
        // force-cancels, detaches the listener and dismisses the dialog through those fields.
        cancelUpgrade();

        upgradeFramework = null;
        progressDialog = null;
        downloadProgress = null;

        // The cancel confirmation is closed only if still showing; otherwise its reference is
        // kept.
        if (cancelDialog != null && cancelDialog.isShowing()) {
            cancelDialog.dismiss();
            cancelDialog = null;
        }

        // Also finishes the activity when finishOnExit is set.
        stopProgressUpdates();

        PushBindState.getInstance().setBinding(false);
    }

    /**
     * Restarts polling only when a download is known and no updater exists, e.g. after
     * stopProgressUpdates dropped it.
     */
    public void resumeProgressUpdates() {
        if (downloadProgress != null && progressUpdater == null) {
            startProgressUpdates();
        }
    }

    public void stopProgressUpdates() {
        if (progressUpdater != null && uiHandler != null) {
            uiHandler.removeCallbacks(progressUpdater);
            progressUpdater = null;
        }

        if (finishOnExit) {
            activity.finish();
        }
    }

    /**
     * Shows the loading dialog directly, so call it on the UI thread.
     */
    public final void startUpgrade() {
        PackageInfo packageInfo = null;
        try {
            packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e1) {
            e1.printStackTrace();
        }
        if (packageInfo != null) {
            int lastAppVersionCode = packageInfo.versionCode;
            Date date = new Date();
            long time = date.getTime();
            // Only a change of the installed versionCode resets firstUseTime to now and persists
            // both values; repeated calls on the same version leave them untouched.
            if (Mail189App.lastAppVersionCode != lastAppVersionCode) {
                Mail189App.lastAppVersionCode = lastAppVersionCode;
                Mail189App.firstUseTime = time;

                //更新时，重新记录下firstUseTime
                Mail189App.savePreferences(Preferences.getPreferences(activity).getPreferences().edit());
            }
        }

        // Without a network nothing else is set up: no dialog, no framework, and the binding flag
        // is not touched.
        if (!CommonUtils.checkNetworkAndNotify(activity)) {
            if (finishOnExit) {
                activity.finish();
            }
            return;
        }

        upgradeDialog = DialogUtils.showLoadingDialog(activity,
                activity.getResources().getString(StringRes.upgrade_checking));

        // Cancelling the check dialog finishes the activity whatever finishOnExit says.
        upgradeDialog.setOnCancelListener(new OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                activity.finish();
            }
        });
        // A fresh framework per call; reset nulls it, and the null checks elsewhere read a null
        // field as no upgrade running.
        upgradeFramework = new AppUpgradeFramework(activity);

        // Cleared again by reset and by onNoUpdateNeeded.
        PushBindState.getInstance().setBinding(true);

        new Thread() {
            public void run() {
                final String upgradeId = activity.getResources().getString(StringRes.upgrade_app_id);

                upgradeFramework.setUpgradeListener(new AppUpgradeListener() {

                    @Override
                    public void onStatusChanged(int status, Object stepArg) {
                        //这两种状态下升级流程已停止
                        if (status == -1 || status == 1) {
                            dismissUpgradeDialog();
                            onUpgradeError((Exception) stepArg);
                        }
                    }

                    @Override
                    public boolean onStepChanged(int step, Object stepArg) {
                        // Step 2 reports false to the framework; every other step, including
                        // unlisted ones, reports true.
                        boolean handled = true;
                        //2：检查结果，3：下载进度，4：安装包已就绪，5：流程结束
                        switch (step) {
                            case 2:
                                dismissUpgradeDialog();
                                handled = false;
                                onCheckResult((CheckResult) stepArg);
                                break;
                            case 3:
                                onDownloadProgress((DownloadPackageProgress) stepArg);
                                break;
                            case 4:
                                onPackageReady((File) stepArg);
                                break;
                            case 5:
                                dismissUpgradeDialog();
                                onNoUpdateNeeded();
                                break;
                        }

                        return handled;
                    }
                });

                upgradeFramework.runUpgrade(upgradeId, "7", upgradeParam);
            }

        }.start();
    }

    /**
     * Keeps the framework's progress object so each poll reads its latest byte counts.
     */
    private void onDownloadProgress(DownloadPackageProgress arg) {
        downloadProgress = arg;
        startProgressUpdates();
    }

    /**
     * The prompt must be built on the UI thread, so UpgradeCheckRunnable is posted through
     * runOnUiThread.
     */
    private void onCheckResult(CheckResult checkResult) {
        final int forceUpdate = checkResult.mForceUpdate;
        checkRunnable = new UpgradeCheckRunnable(this, forceUpdate, checkResult);
        activity.runOnUiThread(checkRunnable);
    }


    private void onPackageReady(final File apkFile) {
        Log.v("upgrade", "已启动升级包安装");
        uiHandler.post(new Runnable() {
            @Override
            public void run() {
                // A null framework means reset or cancel already ran, so no installer starts;
                // reset still runs.
                if (upgradeFramework != null) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    Uri uri;
                    // From Android N on, the installer gets a FileProvider content URI under this
                    // authority; earlier versions get a plain file URI.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        uri = FileProvider
                                .getUriForFile(activity, "com.cyrovio.mail189.fileprovider",
                                        apkFile);
                    } else {
                        uri = Uri.fromFile(apkFile);
                    }

                    i.setDataAndType(uri, "application/vnd.android.package-archive");
                    // Lets the installer read the content URI.
                    i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    try {
                        activity.startActivity(i);
                    } catch (ActivityNotFoundException e) {
                        // With no activity to handle the intent the error is only logged, and
                        // reset still runs.
                        e.printStackTrace();
                    }
                }
                reset();
            }
        });
    }

    /**
     * Toasts use the application context, so they can show while the activity is finishing.
     */
    private void onUpgradeError(Exception e) {
        Log.v("upgrade", "升级流程已停止");

        // A null exception or a user cancel ends silently, without stopping polls or finishing the
        // activity.
        if (e == null || e instanceof AppUpgradeFramework.UpUserCancelException) {
            return;
        }

        // A missing file and a package mismatch each get their own toast, then stop polling, which
        // finishes the activity if finishOnExit.
        if (e instanceof FileNotFoundException) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showShortToast(K9.app, K9.app.getResources().getString(StringRes.upgrade_file_not_found));
                    stopProgressUpdates();
                }
            });
        } else if (e instanceof AppUpgradeFramework.CheckApkNotMatchException) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    CommonUtils.showShortToast(K9.app, K9.app.getResources().getString(StringRes.upgrade_apk_not_match));
                    stopProgressUpdates();
                }
            });
        } else {
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (progressDialog != null && progressDialog.isShowing())
                            progressDialog.dismiss();

                        // A failure toast appears only while an upgrade is registered and not
                        // cancelled, so an error that follows a cancel stays silent.
                        if (upgradeFramework != null && !upgradeFramework.isCanceled())
                            CommonUtils.showShortToast(K9.app, K9.app.getResources()
                                    .getString(StringRes.upgrade_failed));
                    }
                });
            }

            e.printStackTrace();

            // Polling is stopped even when the activity is already finishing.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stopProgressUpdates();
                }
            });
        }
    }

    /**
     * Formats with two decimals in the default locale; below 1024 the bare number is returned,
     * e.g. 1000 gives "1000", 1536 gives "1.50KB" and 3145728 gives "3.00MB".
     */
    private final String formatSize(long size) {
        String ret = null;

        if (size < 1024) {
            ret = String.valueOf(size);
        } else if (size < 1024 * 1024) {
            ret = String.format("%.2fKB", size / (1024 * 1.0));
        } else if (size < 1024 * 1024 * 1024) {
            ret = String.format("%.2fMB", size / (1024 * 1024 * 1.0));
        } else {
            ret = String.format("%.2fGB", size / (1024 * 1024 * 1024 * 1.0));
        }
        return ret;
    }

    /**
     * Detaches the listener so later framework callbacks no longer reach this manager; the fields
     * themselves are cleared only by reset.
     */
    public void cancelUpgrade() {
        if (upgradeFramework != null) {
            upgradeFramework.forceCancel();
            upgradeFramework.setUpgradeListener(null);
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }
}
