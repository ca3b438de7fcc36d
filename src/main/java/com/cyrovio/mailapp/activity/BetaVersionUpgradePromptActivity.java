/*
 * Shows an upgrade prompt screen whose layout fades in and which then opens a confirm dialog.
 * start sets Mail189App.reservedFlagD to true before launching the screen. Each exit handled here
 * sets the flag back to false: tapping the layout, pressing back, either dialog button, or
 * dismissing the dialog. Tapping the layout also records the "social_email_tips" preference flag
 * and closes the screen with a fade transition.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;

public class BetaVersionUpgradePromptActivity extends K9Activity {

    private View promptView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.betaVersionUpgradePromptActivity);
        promptView = findViewById(IdRes.upgradePromptLayout);
        promptView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                initTimeFormat();
            }
        });

        // After 200 ms the hidden layout is made visible and faded from 0.2 to full opacity over
        // 300 ms.
        promptView.postDelayed(new Runnable() {

            @Override
            public void run() {
                AlphaAnimation alphaAnimation = new AlphaAnimation(0.2f, 1.0f);
                alphaAnimation.setDuration(300);

                promptView.setVisibility(View.VISIBLE);
                promptView.startAnimation(alphaAnimation);
            }
        }, 200);

        // At 500 ms the dialog is shown only if the activity is neither finishing nor destroyed,
        // because a dialog cannot be attached to a window that is going away.
        promptView.postDelayed(new Runnable() {

            @Override
            public void run() {
                if (!isFinishing() && !isActivityDestroyed()) {
                    showUpgradeDialog();
                }
            }
        }, 500);
    }

    private void showUpgradeDialog() {
        // The dialog has an empty title and empty cancel text. Its buttons and its dismiss
        // listener all finish this activity and clear reservedFlagD.
        DialogUtils.showCharSequenceConfirmDialog(this, "",
                getResources().getString(StringRes.betaUpgradePromptMessage),
                getResources().getString(StringRes.confirmButtonText), "",
                new DialogUtils.ConfirmCallback() {

                    @Override
                    public void cancelClicked(TextView cancelTv) {
                        BetaVersionUpgradePromptActivity.this.finish();
                        Mail189App.reservedFlagD = false;
                    }

                    @Override
                    public void yesClicked(TextView yesTv, Dialog dialog) {
                        // Dismissing the dialog here also fires the dismiss listener set below, so
                        // finish and the flag reset run from both places.
                        dialog.dismiss();
                        BetaVersionUpgradePromptActivity.this.finish();
                        Mail189App.reservedFlagD = false;
                    }
                }).setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                BetaVersionUpgradePromptActivity.this.finish();
                Mail189App.reservedFlagD = false;
            }
        });
    }

    /**
     * The flag is raised before the activity starts, so it is already true while the prompt is
     * pending.
     */
    public static void start(Activity activity) {
        Mail189App.reservedFlagD = true;
        Intent intent = new Intent(activity,
                BetaVersionUpgradePromptActivity.class);
        activity.startActivity(intent);
    }

    /**
     * Marks the preference flag, closes the screen, and on API 5 and up replaces the default
     * transition with a fade.
     */
    public void initTimeFormat() {
        CommonUtils.markPrefFlag(this, "social_email_tips");
        finish();
        if (Build.VERSION.SDK_INT >= 5) {
            overridePendingTransition(android.R.anim.fade_in,
                    android.R.anim.fade_out);
        }
        Mail189App.reservedFlagD = false;
    }

    @Override
    public void onBackPressed() {
        finish();
        Mail189App.reservedFlagD = false;
    }

}
