/*
 * Shows the result of a signature verification, chosen by the "verify_type" extra, with the signer
 * name taken from "verify_username". Type 0 shows the success icon and a message that names the
 * signer. Types 1 and 2 show the invalid icon and a failure message, and type 2 also fills the
 * detail text. Type -1 swaps the body for the network-error layout. The confirm button, the close
 * button and the back key all call initTimeFormat, which finishes the screen with a fade.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cyrovio.mailapp.R;

public class SignetVerifyDialogActivity extends K9Activity implements View.OnClickListener {

    private int verifyType;

    private LinearLayout successLayout;

    private LinearLayout failureLayout;

    private ImageView statusIcon;

    private TextView statusTitle;

    private TextView statusMessage;

    private LinearLayout infoLayout;

    private TextView detailText;

    private LinearLayout confirmButton;

    private LinearLayout closeButton;

    private String username;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
	setContentView(R.layout.signet_verify_dialogue);
        // 签章验证类型 -1：网络异常 0:无异常 1:身份验证错误 2:文档被篡改
        verifyType = getIntent().getIntExtra("verify_type", 1);
        // The verify type defaults to 1, so a missing extra shows the identity-failure screen; a
        // value outside -1 to 2 leaves the layout as inflated.
        username = getIntent().getStringExtra("verify_username");
        successLayout = (LinearLayout) findViewById(R.id.ll_signet_body);
        failureLayout = (LinearLayout) findViewById(R.id.ll_network_error);
        statusIcon = (ImageView) findViewById(R.id.iv_signet_status);
        statusTitle = (TextView) findViewById(R.id.tv_signet_status_title);
        statusMessage = (TextView) findViewById(R.id.tv_signet_status_message);
        infoLayout = (LinearLayout) findViewById(R.id.ll_verify_succeed_info);
        detailText = (TextView) findViewById(R.id.tv_error_detail);
        confirmButton = (LinearLayout) findViewById(R.id.btn_signet_confrim);
        closeButton = (LinearLayout) findViewById(R.id.btn_verify_close);
        if (verifyType == 0) {
            successLayout.setVisibility(View.VISIBLE);
            failureLayout.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.signet_verify_success);
            statusTitle.setText("签署有效");
            // The signer name sits inside a font tag, so Html.fromHtml renders it in the highlight
            // colour.
            String str = "经公安印章网验证：此公安个人名章有效由（"
		    + "<font color='#FF8502'>" + username + "</font>)"
		    + "签署";
            statusMessage.setText(Html.fromHtml(str));
            infoLayout.setVisibility(View.VISIBLE);
        } else if (verifyType == 1) {
            successLayout.setVisibility(View.VISIBLE);
            failureLayout.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.signet_invalid);
            statusTitle.setText("验证失败");
            statusMessage.setText(Html.fromHtml("经公安印章网验证：此公安电子公章" +
                        "<font color='#FF8502'>" + "签名者身份验证失败 " + "</font>，请注意！"));
            // INVISIBLE hides the info block but keeps its space in the layout, unlike GONE.
            infoLayout.setVisibility(View.INVISIBLE);
        } else if (verifyType == 2) {
            successLayout.setVisibility(View.VISIBLE);
            failureLayout.setVisibility(View.GONE);
            statusIcon.setImageResource(R.drawable.signet_invalid);
            statusTitle.setText("验证失败");
            statusMessage.setText(Html.fromHtml("经公安印章网验证：此公安电子公章" +
                        "<font color='#FF8502'>" + "签名者身份验证失败 " + "</font>，请注意！"));
            // Only type 2 sets this text; for the other types the detail view keeps its layout
            // text.
            detailText.setText(Html.fromHtml("自应用本签名以来，" +
                        "<font color='#FF8502'>" + "文档可能被修改" + "</font>"));
            infoLayout.setVisibility(View.INVISIBLE);
        } else if (verifyType == -1) {
            successLayout.setVisibility(View.GONE);
            failureLayout.setVisibility(View.VISIBLE);
        }
        confirmButton.setOnClickListener(this);
        closeButton.setOnClickListener(this);
    }

    /**
     * Both buttons share this handler, so the clicked view is not checked.
     */
    @Override
    public void onClick(View view) {
        // 点击按钮关闭
        initTimeFormat();
    }

    /**
     * Closes the screen; calling overridePendingTransition after finish replaces the default exit
     * animation with a fade. The SDK_INT check guards this call, which needs API level 5.
     */
    private void initTimeFormat() {
        finish();
        if (Build.VERSION.SDK_INT >= 5) {
	    overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        }
    }

    @Override
    public void onBackPressed() {
        initTimeFormat();
    }

    /**
     * Uses startActivity, so the caller gets no result back; closing is the only outcome.
     */
    public static void start(Context context, int verifyType, String username) {
        Intent intent = new Intent(context, SignetVerifyDialogActivity.class);
        intent.putExtra("verify_type", verifyType);
        intent.putExtra("verify_username", username);
        context.startActivity(intent);
    }

}
