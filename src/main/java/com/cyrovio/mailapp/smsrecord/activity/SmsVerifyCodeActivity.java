/*
 * Shows the SMS verification-code screen. onCreate inflates local_sms_verify_code, takes the
 * navigation bar title from a string resource, and makes the back view finish the activity through
 * VerifyCodeBackClickListener. onClick passes every clicked view to UiEventCollector before its
 * own branches are checked. mContext is assigned in onCreate and supplies the resource strings
 * that onClick uses, so onClick depends on onCreate having run.
 */
package com.cyrovio.mailapp.smsrecord.activity;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cloudapm.agent.android.instrumentation.UiEventCollector;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.activity.K9Activity;
import com.cyrovio.mailapp.view.NavigationActionBar;

/**
 * 发送手机短信准备验证
 *
 */

public class SmsVerifyCodeActivity extends K9Activity implements View.OnClickListener {

    /**
     * Assigned to this in onCreate and used only for resource lookups.
     */
    private Context mContext;

    private NavigationActionBar navigationBar;

    private int count = 60;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.local_sms_verify_code);
        mContext = this;
        navigationBar = (NavigationActionBar) findViewById(R.id.nav_bar);
        // The title comes from the app_name_189 string resource rather than from literal text.
        navigationBar.setTitle(mContext.getResources().getString(R.string.app_name_189));
        navigationBar.setBackVisible(true);
        // The static listener holds the activity explicitly because it is not an inner class.
        navigationBar.getBackView().setOnClickListener(new VerifyCodeBackClickListener(this));
    }

    @Override
    public void onClick(View arg0) {
        // Every click is reported to UiEventCollector first, whichever branch follows.
        UiEventCollector.callOnClick(arg0);
        if (arg0 == null) {
            // 取消已填写的验证码
            ((EditText) null).setText("");
        } else if (arg0 == null) {
            // 获取验证码
            ((LinearLayout) null).setBackgroundResource(R.mipmap.sms_verify_code_bg_gray);
            ((LinearLayout) null).setEnabled(false);
            ((TextView) null).setText(mContext.getResources().getString(
            /* 发送按钮 */
            R.string.send_verify_code));
            ((TextView) null).setTextColor(Color.parseColor("#888888"));
            ((TextView) null).setVisibility(View.VISIBLE);
            ((TextView) null).postDelayed(null, 1000);
        } else if (arg0 == null) {
            if (TextUtils.isEmpty(((EditText) null).getText().toString())) {
            	/* 请输入验证码 */
                ((EditText) null).setError(mContext.getResources().getString(
                R.string.please_imput_verify_code));
            }
        }
    }

    /** Back closes the screen. */
    static final class VerifyCodeBackClickListener implements View.OnClickListener {
        /**
         * Reference to the screen that a back tap closes.
         */
        private final SmsVerifyCodeActivity activity;

        VerifyCodeBackClickListener(SmsVerifyCodeActivity activity) {
            this.activity = activity;
        }

        @Override
        public void onClick(View v) {
            activity.finish();
        }
    }
}
