/*
 * Shows the SMS sending rules from a bundled HTML asset in a WebView, under a title bar whose back
 * button closes the screen. A static start helper launches it with the account's UUID in the
 * "account" extra. If the page fails to load, the WebView client reveals the empty placeholder
 * view.
 */
package com.cyrovio.mailapp.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;

public class CheckSmsRuleActivity extends K9Activity {

	private NavigationActionBar actionBar;
	private TextView submitButton;
	WebView webView;
	View emptyView;
	Boolean agreed = false;
	
	/**
	 * The extra holds the account UUID under the key "account", the same key SmsPermissionActivity
	 * reads.
	 */
	public static void start(Context context, Account account) {
		Intent intent = new Intent(context, CheckSmsRuleActivity.class);
		intent.putExtra("account", account.getUuid());
        context.startActivity(intent);
    }
	
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		setContentView(R.layout.check_sms_rule);
		actionBar = (NavigationActionBar) findViewById(R.id.action_bar);
		actionBar.setTitle("发送规则");
		actionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
		
		webView = (WebView) findViewById(R.id.wv_guide);
		emptyView = findViewById(R.id.empty_view);
		submitButton = (TextView) findViewById(R.id.tv_submit);
		webView.setWebChromeClient(new WebChromeClient());
		// The client is set before loadUrl so that a load failure of the first page already
		// reaches onReceivedError.
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onReceivedError(WebView view, int errorCode, String description,
					String failingUrl) {
				// The placeholder is only made visible; the WebView itself is not hidden or
				// reloaded.
				emptyView.setVisibility(View.VISIBLE);
			}
		});
		webView.loadUrl("file:///android_asset/Mail189_Sms_Rule.HTML");

		submitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}
}
