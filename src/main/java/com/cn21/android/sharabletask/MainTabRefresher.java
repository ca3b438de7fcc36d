/*
 * Listens for a sharable task to finish and then updates the main tab screen on the UI thread. One
 * shared instance holds the current activity, which must be a MainFunctionActivity. onSuccess
 * calls refreshMainTabs, which reads the cloud user info change flag for the current account, then
 * either shows a guide or may move the tab bar, and finally refreshes the fragments.
 */
package com.cn21.android.sharabletask;

import android.app.Activity;

import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.activity.MainFunctionActivity;
import com.cn21.android.utils.AccountUtils;
import com.fsck.k9.Account;

public class MainTabRefresher implements SharableTask.Listener{
    /**
     * The shared instance. getInstance replaces it only when its activity is finishing.
     */
    private static MainTabRefresher activity2;

    private Activity activity;

    protected MainTabRefresher(Activity activity) {
        this.activity = activity;
    }

    public void refreshMainTabs() {
        // A null or finishing activity makes the refresh a no-op.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Account account = AccountUtils.getCurrentAccount(activity);
                    if (account != null) {
                        boolean flag = EcloudUserInfoTask.getChangeFlag(account.getUuid());
                        if (flag) {
                            ((MainFunctionActivity)activity).showGuide(3);
                            Mail189App.reservedFlagF = true;
                        } else {
                            // Tab 3 is selected only when none of the other app-wide red-dot flags
                            // is set.
                            Mail189App.reservedFlagF = false;
                            if (!Mail189App.reservedFlagR
                                    && !Mail189App.showBillInvoiceRedicon
                                    && !Mail189App.showVipRedicon) {
                                ((MainFunctionActivity)activity)
                                        .setTabBarPosition(3);
                            }
                        }
                    }
                    ((MainFunctionActivity)activity).refreshFragments();
                }

            });
        }
    }

    /**
     * While the held activity is still alive, a different activity passed here is ignored and the
     * existing instance is returned.
     */
    public static synchronized MainTabRefresher getInstance(Activity activity) {
        if (activity2 == null) {
            activity2 = new MainTabRefresher(activity);
        } else {
            if (activity2.activity != null && activity2.activity.isFinishing()) {
                activity2 = null;
                activity2 = new MainTabRefresher(activity);
            }
        }

        return activity2;
    }

    /**
     * Start and failure callbacks do nothing; only success triggers a refresh.
     */
    @Override
    public void onStart() {

    }

    @Override
    public void onFailure(Exception e) {

    }

    @Override
    public void onSuccess(Object result) {
        // Only exceptions raised while posting are caught here. The Runnable itself runs later on
        // the UI thread.
        try {
            refreshMainTabs();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
