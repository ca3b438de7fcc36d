/*
 * Shows a one-time tip over the screen and records that it has been seen. In onCreate the tip view
 * fades in after a 200 ms delay; tapping it or pressing back calls initTimeFormat, which sets the
 * "social_email_tips" flag through CommonUtils and closes the activity with a fade.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;

public class MessageSocialComposePromptActivity extends K9Activity {
    private View tipView;

    /**
     * Sets the flag before finishing, so the flag is recorded whichever way the tip was dismissed.
     */
    public void initTimeFormat() {
        CommonUtils.markPrefFlag(this, "social_email_tips");
        finish();
        // overridePendingTransition exists only from API level 5, so the check keeps the call off
        // older platforms.
        if (Build.VERSION.SDK_INT >= 5) {
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onBackPressed() {
        // Replaces default back handling; initTimeFormat finishes the activity itself.
        initTimeFormat();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.message_social_compose_prompt_activity);

        tipView = findViewById(IdRes.smcp_tip);
        tipView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                initTimeFormat();
            }
        });

        // Delayed by 200 ms, then fades from 0.2 to full alpha over 300 ms as the view becomes
        // visible.
        tipView.postDelayed(new Runnable() {

            @Override
            public void run() {
                AlphaAnimation animation = new AlphaAnimation(0.2f, 1);
                animation.setDuration(300);
                tipView.setVisibility(View.VISIBLE);
                tipView.startAnimation(animation);
            }
        }, 200);
    }

    public static void start(Activity act) {
        Intent intent = new Intent(act, MessageSocialComposePromptActivity.class);
        act.startActivity(intent);
    }
}
