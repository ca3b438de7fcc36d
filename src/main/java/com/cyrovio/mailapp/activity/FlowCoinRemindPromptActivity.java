/*
 * Shows a full-screen promotional prompt whose layout fades in half a second after creation. The
 * cancel icon and the back key close it with a fade transition. The action text closes it and then
 * opens a web page whose query carries an encrypted parameter built from the current account.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.cn21.android.utils.AccountUtil;
import com.cn21.android.utils.AnalyticsUtil;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.image.WebLinkHelper;
import com.cyrovio.mailapp.view.ActivityWindowUtil;

import java.lang.ref.WeakReference;

public class FlowCoinRemindPromptActivity extends K9Activity implements
		View.OnClickListener {

	/**
	 * Left package-visible so the nested ShowPromptTask can reach it through the activity
	 * reference.
	 */
	View promptLayout;
	private ImageView cancelIcon;
	private TextView actionText;
	private Context mContext;

	protected void configureWindow() {
		ActivityWindowUtil.setTransparentStatusBar(this);
		ActivityWindowUtil.setFullScreen(this, false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flow_coin_remind_prompt);
		mContext = this;
		configureWindow();

		promptLayout = findViewById(R.id.prompt_layout);
		cancelIcon = (ImageView) findViewById(R.id.flow_coin_remind_cancel_iv);
		actionText = (TextView) findViewById(R.id.flow_coin_remind_action_tv);

		promptLayout.setOnClickListener(this);
		cancelIcon.setOnClickListener(this);
		actionText.setOnClickListener(this);

		// The task holds the activity only weakly, so the half-second delay does not keep a closed
		// activity in memory.
		promptLayout.postDelayed(new ShowPromptTask(this), 500L);
	}

	public void closePrompt() {
		AnalyticsUtil.trackEvent(this, "flow_coin_remind_show");
		// overridePendingTransition is called right after finish so the fade replaces the default
		// exit animation.
		finish();
		if (Build.VERSION.SDK_INT >= 5) {
			overridePendingTransition(android.R.anim.fade_in,
					android.R.anim.fade_out);
		}
	}

	@Override
	public void onBackPressed() {
		closePrompt();
	}

	public static void start(Activity activity) {
		activity.startActivity(new Intent(activity,
				FlowCoinRemindPromptActivity.class));
	}

	@Override
	public void onClick(View view) {
		// Clicks on promptLayout match neither branch and are ignored.
		if (view == cancelIcon) {
			closePrompt();
		} else if (view == actionText) {
			// The prompt is finished first; mContext stays usable for building the URL and
			// starting the web page.
			closePrompt();
			String url = "http://activity.example/activities/flowCoin/check.do?p="
					+ WebLinkHelper.buildEncryptedParam(AccountUtil
							.getAccount(mContext));
			WebPageActivity.start(mContext, url, true);
		}

	}

	/** Shows the prompt, fading in, unless the activity is already gone. */
	static final class ShowPromptTask implements Runnable {
		private final WeakReference<FlowCoinRemindPromptActivity> ref;

		ShowPromptTask(FlowCoinRemindPromptActivity activity) {
			ref = new WeakReference<FlowCoinRemindPromptActivity>(activity);
		}

		@Override
		public void run() {
			FlowCoinRemindPromptActivity activity = ref.get();
			// Skips showing if the activity was collected or is already finishing, such as when it
			// was closed within the delay.
			if (activity == null || activity.isFinishing()) {
				return;
			}
			activity.promptLayout.setVisibility(View.VISIBLE);
			activity.promptLayout.startAnimation(AnimationUtils.loadAnimation(activity, android.R.anim.fade_in));
		}
	}
}
