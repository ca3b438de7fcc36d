/*
 * Listener that, after the task it is registered with succeeds, opens the grade prompt screen on
 * the UI thread, but only when the current account's change flag in AccountGradeTask is set, its
 * grade level is above zero and Mail189App.reservedFlagD is false; it then clears the flag.
 * getInstance keeps one shared instance and replaces it once its activity is finishing.
 */
package com.cn21.android.sharabletask;

import android.app.Activity;

import com.cn21.android.utils.AccountUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.activity.UserGradePromptActivity;
import com.fsck.k9.Account;

public class GradePromptTask implements AbstractSharableTask.Listener {
    private Activity activity;
    private GradePromptTask(Activity activity) {
        this.activity = activity;
    }

    public void showGradePrompt() {
        // A finishing activity gets no work posted to it.
        if (activity != null && !activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Account account = AccountUtils.getCurrentAccount(activity);
                    if (account != null && AccountGradeTask.getChangeFlag(account.getEmail()) && account.getGradeLevel()>0&&!Mail189App.reservedFlagD)
                    {
                        UserGradePromptActivity.start(activity, account.getGradeLevel());
                        // Clearing the flag after the screen opens means the prompt appears once
                        // for each time the flag is set.
                        AccountGradeTask.setChangeFlag(false, account.getEmail());
                    }
                }
            });
        }
    }

    private static GradePromptTask instance;

    /**
     * A new instance is made only when there is none or the held activity is finishing, so while
     * the held activity is alive the activity passed here is ignored.
     */
    public static synchronized GradePromptTask getInstance(Activity activity) {
        if (instance == null) {
            instance = new GradePromptTask(activity);
        } else if (instance.activity !=null && instance.activity.isFinishing()) {
            instance = null;
            instance = new GradePromptTask(activity);
        }
        return instance;
    }


    @Override
    public void onStart() {
    }

    @Override
    public void onSuccess(Object result) {
        // Exceptions are printed here rather than thrown back into notifySuccess, so the listeners
        // after this one are still called.
        try {
            showGradePrompt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFailure(Exception exception) {
    }
}
