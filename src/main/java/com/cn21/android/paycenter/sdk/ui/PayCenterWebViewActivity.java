/*
 * Hosts a purchase page in a WebView and links it to the Alipay client. A caller starts it through
 * actionToBuyCenterWebPage, and onCreate checks connectivity and the product, user and signature
 * extras before building an initOrder.do URL and loading it. Page script calls back into this
 * activity: submitOrder posts the order in an AsyncTask, whose reply for the Alipay client channel
 * goes to AlixMobileSecurePayHelper, whose listener then loads payResult.do with the returned
 * text. One ProgressDialog is shown and hidden by the task and the WebViewClient, and the mDestroy
 * flag keeps both from touching the UI after onDestroy.
 */
package com.cn21.android.paycenter.sdk.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnKeyListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.alipay.android.plugin.AlixMobileSecurePayHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

public class PayCenterWebViewActivity extends Activity {

	/**
	 * Set only in onDestroy; payResult, the submit task and the WebViewClient callbacks check it
	 * because they can arrive after the activity is gone.
	 */
	boolean mDestroy = false;

	WebView mWebView ;
	/**
	 * Shared loading dialog, created in onCreate only after every check passes, so it stays null
	 * when an error dialog is shown instead.
	 */
	ProgressDialog mSpinner;

	/**
	 * Written by the submit task on its background thread before the request and read in
	 * onPostExecute to choose how the server reply is used.
	 */
	PayChannelType mPayType ;

	private static final String ACTION_INIT_ORDER 	 = "initOrder.do";
	private static final String ACTION_SUBMIT_ORDER  = "submitOrder.do";
	private static final String ACTION_PAY_RESULT	 = "payResult.do";

	/**
	 * Each of these three names is bound to this same activity in setUpWebView, so page script
	 * reaches one object under all three.
	 */
	private static final String BUY_CENTER_ANDROID_JS_OBJECT 				= "BuyCenterAndroidJsObject";
	private static final String BUY_CENTER_ANDROID_JS_GOBACK_OBJECT = "BuyCenterAndroidJsGoBackObject";
	private static final String BUY_CENTER_ANDROID_JS_CANCEL_SMS_OBJECT = "BuyCenterAndroidJsCancelSMSObject";

	private static final String PARAM_VALUE_PAYCHANNEL_ALIPAYCLIENT = "alipayClient";
	private static final String PARAM_VALUE_USETYPE_CLIENT = "client";

	private static final String PARAM_VALUE_CLIENTTYPE_ANDROID = "android";

	private static final String PARAM_KEY_PACKAGEID = "packageID";
	private static final String PARAM_KEY_PRODUCTID = "productID";
	private static final String PARAM_KEY_USERID = "userID";
	private static final String PARAM_KEY_SIGNMSG = "signMsg";

	private static final String PARAM_KEY_SALESID = "salesId";
	private static final String PARAM_KEY_CHANNELNO = "channelNo";
	private static final String PARAM_KEY_DURATION = "duration";
	private static final String PARAM_KEY_PRODUCTEXID = "productExId";
	private static final String PARAM_KEY_USERNAME = "userName";

	private static final String PARAM_KEY_RESULT = "result";
	private static final String PARAM_KEY_PAYCHANNEL = "payChannel";
	private static final String PARAM_KEY_USETYPE = "useType";
	private static final String PARAM_KEY_CLIENTTYPE = "clientType";

	private static final String ALIPAY_PARAM_SIGN = "alipay_sign";
	private static final String ALIPAY_PARAM_CONTENT = "alipay_content";
	private static final String ALIPAY_PARAM_SIGN_TYPE = "alipay_sign_type";
	private static final String ALIPAY_PARAM_IS_NEED_RETRY = "alipay_is_need_retry";

	/**
	 * Compared case-insensitively by getPayChannelType; only the first of these leads to a native
	 * payment in onPostExecute.
	 */
	private static final String CHANNEL_KEY_ALIX_CLIENT = "C20130705141332406";
	private static final String CHANNEL_KEY_ALIX_WAP    = "C20130116144635343";
	private static final String CHANNEL_KEY_TENPAY_WAP  = "C20130627151712109";

	/**
	 * Bundle key for mUrl; the Alipay keys above serve as Bundle keys for the pending payment
	 * fields.
	 */
	private static final String PROPERTY_KEY_URL = "mUrl";

	private static final String TAG = "BuyCenter-WebView";

	//internet add for buy center
	static String HOST 	= "http://pay.example/client/";

	/**
	 * The initOrder.do URL built in onCreate, kept across instance-state save and restore.
	 */
	String mUrl;

	//Alipay server return json elements
	String mAlipay_sign;
	String mAlipay_content;
	String mAlipay_sign_type;
	/**
	 * True only after onRestoreInstanceState reads a stored true, which onSaveInstanceState writes
	 * when all three Alipay fields are set; onResume clears it and starts the payment again.
	 */
	private boolean mAlipay_isNeedReTry = false;

	//Screen layout params
	static FrameLayout.LayoutParams FILL = new FrameLayout.LayoutParams(
			ViewGroup.LayoutParams.FILL_PARENT,
			ViewGroup.LayoutParams.FILL_PARENT);
	
	/**
	 * Starts this activity with the four values as extras; packageID may be null, but the other
	 * three must be non-empty or onCreate shows an error. All values, signMsg included, are logged
	 * at verbose level.
	 */
	public static void actionToBuyCenterWebPage(Context context, String packageID, String productID, String userID, String signMsg)
	{
		Intent intent = new Intent(context, PayCenterWebViewActivity.class);
		intent.putExtra(PARAM_KEY_PACKAGEID, packageID);
		intent.putExtra(PARAM_KEY_PRODUCTID, productID);
		intent.putExtra(PARAM_KEY_USERID, userID);
		intent.putExtra(PARAM_KEY_SIGNMSG, signMsg);
		StringBuilder infoBuildet = new StringBuilder();
		infoBuildet.append("actionToBuyCenterWebPage: ")
				   .append(PARAM_KEY_PACKAGEID).append("-").append(packageID).append("\n")
				   .append(PARAM_KEY_PRODUCTID).append("-").append(productID).append("\n")
				   .append(PARAM_KEY_USERID).append("-").append(userID).append("\n")
				   .append(PARAM_KEY_SIGNMSG).append("-").append(signMsg);

		Log.v(TAG, infoBuildet.toString());

		context.startActivity(intent);
	}//End method actionToBuyCenterWebPage

	/**
	 * Trims and matches the channel number ignoring case; null, blank or unknown values give
	 * ERROR. Example: "" returns ERROR at the first check, while the client key with surrounding
	 * spaces still maps to ALIX_CLIENT.
	 */
	final PayChannelType getPayChannelType(String channelNo) {

		if (channelNo == null || channelNo.trim().equals("")) {
			return PayChannelType.ERROR;
		}

		PayChannelType type = PayChannelType.ERROR;
		if (channelNo.trim().equalsIgnoreCase(CHANNEL_KEY_ALIX_CLIENT)) {
			type = PayChannelType.ALIX_CLIENT;
		} else if (channelNo.trim().equalsIgnoreCase(CHANNEL_KEY_ALIX_WAP)) {
			type = PayChannelType.ALIX_WAP;
		} else if (channelNo.trim().equalsIgnoreCase(CHANNEL_KEY_TENPAY_WAP)) {
			type = PayChannelType.TENPAY_WAP;
		}

		return type;
	}

	/**
	 * Reached when back is released while the spinner has focus; dismisses it, stops and destroys
	 * the WebView, then finishes. Any exception, such as from a null spinner, is swallowed so
	 * finish still runs.
	 */
	protected void onBack() {
		try {

			mSpinner.dismiss();

			if (mWebView != null) {
				mWebView.stopLoading();
				mWebView.destroy();
			}

		} catch (Exception e) {
			
		}
		finish();
	}

	//判断是否联网
	private boolean isConnectInternet() {
        // True only when an active network exists and reports itself available; no active network
        // gives false.
        ConnectivityManager conManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);  
        NetworkInfo networkInfo = conManager.getActiveNetworkInfo();  
        if (networkInfo != null) {  
            return networkInfo.isAvailable();
        }
        return false;
    }
	
	/**
	 * Builds the WebView on the application context with script enabled, binds this activity under
	 * the three names, attaches the client that drives the spinner, loads mUrl and adds the view
	 * filling the window. It must run after mUrl is set.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void setUpWebView() {
		
		mWebView = new WebView(getApplicationContext());
		mWebView.setVerticalScrollBarEnabled(false);
		mWebView.setHorizontalScrollBarEnabled(false);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebView.addJavascriptInterface(this, BUY_CENTER_ANDROID_JS_OBJECT);
		mWebView.addJavascriptInterface(this, BUY_CENTER_ANDROID_JS_GOBACK_OBJECT);
		mWebView.addJavascriptInterface(this, BUY_CENTER_ANDROID_JS_CANCEL_SMS_OBJECT);
		mWebView.setWebViewClient(new WeiboWebViewClient(this));

		// This first load fires onPageStarted, which shows the spinner with the page-loading
		// message.
		mWebView.loadUrl(mUrl);
		// Make the window contain the web view
		this.addContentView(mWebView, FILL);
	}

	/**
	 * Modal message whose only button finishes the activity; used for each failed check in
	 * onCreate and for a bad submit reply.
	 */
	final void showErrorDialog(String msg) {

		new AlertDialog.Builder(PayCenterWebViewActivity.this)
				.setTitle("订购中心提示")
				.setMessage(msg)
				.setPositiveButton("确定", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}

				}).show();
	}
	
	/**
	 * Each failed check shows a dialog and returns before the spinner and WebView exist, leaving
	 * only the dialog on screen.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		if (!isConnectInternet()) {
			showErrorDialog("无法连接到网络，请检查网络配置");
			return;
		}

		Intent intent = getIntent();
		String packageID = intent.getStringExtra(PARAM_KEY_PACKAGEID);
		String productID = intent.getStringExtra(PARAM_KEY_PRODUCTID);
		String userID = intent.getStringExtra(PARAM_KEY_USERID);
		String signMsg = intent.getStringExtra(PARAM_KEY_SIGNMSG);

		// productID, userID and signMsg must be non-null and non-empty and share one message;
		// packageID is optional and only skipped when null.
		if (productID == null || productID.equals(""))
		{
			showErrorDialog("打开支付页面错误，请检查初始化参数");
			return;
		}
		if (userID == null || userID.equals("")) 
		{
			showErrorDialog("打开支付页面错误，请检查初始化参数");
			return;
		}
		if (signMsg == null || signMsg.equals(""))
		{
			showErrorDialog("打开支付页面错误，请检查初始化参数");
			return;
		}

		// Only signMsg is URL-encoded; other values go in as given. Example: packageID "p1",
		// productID "x", userID "u", signMsg "a b" gives HOST +
		// "initOrder.do?packageID=p1&productID=x&userID=u&signMsg=a%20b&useType=client".
		StringBuilder urlBuilder = new StringBuilder();
		urlBuilder.append(HOST).append(ACTION_INIT_ORDER).append("?");
		if (packageID != null)
		{
			urlBuilder.append(PARAM_KEY_PACKAGEID )
					  .append("=").append(packageID).append("&");
		}
		urlBuilder.append(PARAM_KEY_PRODUCTID )
				  .append("=").append(productID);
		urlBuilder.append("&").append(PARAM_KEY_USERID )
		  		  .append("=").append(userID);
		urlBuilder.append("&").append(PARAM_KEY_SIGNMSG )
		  		  .append("=").append(Uri.encode(signMsg));
		urlBuilder.append("&").append(PARAM_KEY_USETYPE )
		  		  .append("=").append(PARAM_VALUE_USETYPE_CLIENT);

		mUrl = urlBuilder.toString();

		// The spinner is modal, so its key listener handles back: a released back key closes the
		// whole activity through onBack.
		mSpinner = new ProgressDialog(this);
		mSpinner.requestWindowFeature(Window.FEATURE_NO_TITLE);
		mSpinner.setOnKeyListener(new OnKeyListener() {

			@Override
			public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent event) {

				if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
					onBack();
					return true;
				}
				return false;
			}
			
		});
		
		// A window feature must be requested before content is added, so this stays ahead of
		// setUpWebView, which adds the WebView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		Window window = this.getWindow();
		// 启动窗体背景透明过度
		window.setFeatureDrawableAlpha(Window.FEATURE_OPTIONS_PANEL, 0);
		setUpWebView();
	}

	@Override
	protected void onDestroy() {
		// Raised before super so callbacks that arrive later return early.
		mDestroy = true;
		super.onDestroy();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {

		// Restores the URL and the three Alipay fields; the retry flag reads false when the key is
		// absent.
		mUrl = savedInstanceState.getString(PROPERTY_KEY_URL);

		mAlipay_sign = savedInstanceState.getString(ALIPAY_PARAM_SIGN);
		mAlipay_content = savedInstanceState.getString(ALIPAY_PARAM_CONTENT);
		mAlipay_sign_type = savedInstanceState.getString(ALIPAY_PARAM_SIGN_TYPE);
		this.mAlipay_isNeedReTry = savedInstanceState.getBoolean(ALIPAY_PARAM_IS_NEED_RETRY);

		super.onRestoreInstanceState(savedInstanceState);

	}

	@Override
	protected void onResume() {

		// Clearing the flag first makes the restored payment start only once, with the same
		// listener as the first attempt.
		if (this.mAlipay_isNeedReTry) {
			this.mAlipay_isNeedReTry = false;
			final AlixMobileSecurePayHelper alixPay = new AlixMobileSecurePayHelper(
					this);
			alixPay.pay(mAlipay_sign, mAlipay_content, mAlipay_sign_type,
					mAlixPayListener);
		}


		super.onResume();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {

		// The retry flag is written only when all three fields are non-null; otherwise it is
		// absent and reads back as false.
		outState.putString(PROPERTY_KEY_URL, mUrl);

		outState.putString(ALIPAY_PARAM_SIGN, mAlipay_sign);
		outState.putString(ALIPAY_PARAM_CONTENT, mAlipay_content);
		outState.putString(ALIPAY_PARAM_SIGN_TYPE, mAlipay_sign_type);
		if (mAlipay_sign != null &&
			mAlipay_content != null &&
			mAlipay_sign_type!= null)
		{
			outState.putBoolean(ALIPAY_PARAM_IS_NEED_RETRY, true);
		}

		super.onSaveInstanceState(outState);
	}

	/**
	 * Passed to every Alipay call; forwards the client's result text to payResult.
	 */
	AlixMobileSecurePayHelper.AlixPayListener mAlixPayListener = new AlixMobileSecurePayHelper.AlixPayListener() {

		@Override
		public void onPayFinish(String arg0) {
			Log.v(TAG, "alix return:" + arg0);
			PayCenterWebViewActivity.this.payResult(arg0);
		}
	};

	/**
	 * Loads payResult.do in the WebView, skipped once destroyed; public, so page script can call
	 * it too. Example: result "ok" gives HOST +
	 * "payResult.do?result=ok&payChannel=alipayClient&clientType=android", the result being
	 * URL-encoded.
	 */
	public void payResult(String resultData)
	{
		if (!mDestroy) {

			StringBuilder urlBuilder = new StringBuilder();
			urlBuilder.append(HOST).append(ACTION_PAY_RESULT).append("?");
			urlBuilder.append(PARAM_KEY_RESULT)
					.append("=") .append(Uri.encode(resultData));
			urlBuilder.append("&").append(PARAM_KEY_PAYCHANNEL)
					.append("=") .append(PARAM_VALUE_PAYCHANNEL_ALIPAYCLIENT);
			urlBuilder.append("&").append(PARAM_KEY_CLIENTTYPE)
					.append("=") .append(PARAM_VALUE_CLIENTTYPE_ANDROID);

			String url = urlBuilder.toString();

			Log.v(TAG, "actionpayResultWebPage: " + url);

			mWebView.loadUrl(url);
		}
	}

	/**
	 * Opens the system SMS composer addressed to phoneNo with smsContent filled in, leaving
	 * sending to the user; does nothing if either is null.
	 */
	public void sendCancelSMS(String smsContent, String phoneNo) {
		
		if(smsContent != null && phoneNo != null) {
			Log.d(TAG, "smsContent: " + smsContent + " phoneNo: " + phoneNo);
			Uri uri = Uri.parse("smsto:" + phoneNo);  
			Intent it = new Intent(Intent.ACTION_SENDTO, uri);  
			it.putExtra("sms_body", smsContent);  
			this.startActivity(it);
		}
	}

	/**
	 * Lets page script close the activity directly.
	 */
	public void androidJsGoBack() {
		finish();
	}

	/**
	 * Entry point from page script; the five values are passed in the order doInBackground reads
	 * them by position.
	 */
	public void submitOrder(String salesId, String channelNo, String duration, String productExId, String userName) {
		AsynSubmitOrderTask 	task = new AsynSubmitOrderTask(this);
		task.execute(salesId, channelNo, duration, productExId, userName);
	}

	// Payment channel selected by the channel number
	enum PayChannelType {
		/**
		 * Returned for null, blank or unknown channel numbers; onPostExecute does nothing for it,
		 * nor for the two WAP types.
		 */
		ERROR,
		ALIX_CLIENT,
		ALIX_WAP,
		TENPAY_WAP
	}

	/**
	 * onPreExecute shows the spinner, doInBackground posts the five fields as a UTF-8 form to
	 * submitOrder.do and returns the body only on HTTP 200, and onPostExecute reads sign, content
	 * and sign_type from it as JSON.
	 */
	public static class AsynSubmitOrderTask extends AsyncTask<String, Void, String> {

		final PayCenterWebViewActivity activity;
		public AsynSubmitOrderTask(PayCenterWebViewActivity activity) {
			this.activity = activity;
		}

		@Override
		protected String doInBackground(String... params) {
			// this is extra thread

			String salesId = params[0];

			String channelNo = params[1];
			// Set here, before the network call, so onPostExecute sees the channel of this
			// request.
			activity.mPayType = activity.getPayChannelType(channelNo);

			String duration = params[2];
			String productExId = params[3];
			String userName = params[4];

			String returnString = null;

			HttpClient client = new DefaultHttpClient();
			HttpPost post = new HttpPost();
			try {
				post.setURI(new URI( PayCenterWebViewActivity.HOST + PayCenterWebViewActivity.ACTION_SUBMIT_ORDER));
				Log.v(PayCenterWebViewActivity.TAG, "submitOrder url: " + post.getURI().toString());

				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

				nameValuePairs.add(new BasicNameValuePair(PayCenterWebViewActivity.PARAM_KEY_SALESID, salesId));
				nameValuePairs.add(new BasicNameValuePair(PayCenterWebViewActivity.PARAM_KEY_CHANNELNO, channelNo));
				nameValuePairs.add(new BasicNameValuePair(PayCenterWebViewActivity.PARAM_KEY_DURATION, duration));
				nameValuePairs.add(new BasicNameValuePair(PayCenterWebViewActivity.PARAM_KEY_PRODUCTEXID, productExId));
				nameValuePairs.add(new BasicNameValuePair(PayCenterWebViewActivity.PARAM_KEY_USERNAME, userName));
				
				Log.v(PayCenterWebViewActivity.TAG, "submitOrder params: " + PayCenterWebViewActivity.PARAM_KEY_SALESID + " - " + salesId);
				Log.v(PayCenterWebViewActivity.TAG, "submitOrder params: " + PayCenterWebViewActivity.PARAM_KEY_CHANNELNO + " - " + channelNo);
				Log.v(PayCenterWebViewActivity.TAG, "submitOrder params: " + PayCenterWebViewActivity.PARAM_KEY_DURATION + " - " + duration);
				Log.v(PayCenterWebViewActivity.TAG, "submitOrder params: " + PayCenterWebViewActivity.PARAM_KEY_PRODUCTEXID + " - " + productExId);
				Log.v(PayCenterWebViewActivity.TAG, "submitOrder params: " + PayCenterWebViewActivity.PARAM_KEY_USERNAME + " - " + userName);
				
				// Form fields are URL-encoded as UTF-8; the reply body is decoded as UTF-8 too.
				post.setEntity(new UrlEncodedFormEntity(nameValuePairs, "utf-8"));

				HttpResponse response = client.execute(post);
				// A null response, a non-200 status or any exception all give null, which
				// onPostExecute turns into the error dialog.
				if (response == null) {
					return null;
				}

				if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					returnString = EntityUtils.toString(response.getEntity(), "utf-8");
					Log.v(PayCenterWebViewActivity.TAG, "submitOrder returnString: " + returnString);
				} else {
					return null;
				}

			} catch (Exception e) {
				return null;
			}

			return returnString;
		}

		@Override
		protected void onPostExecute(String result) {

			// Once destroyed, the reply is dropped and no dialog or payment is started.
			if (activity.mDestroy) {
				return;
			}

			if (activity.mSpinner != null && activity.mSpinner.isShowing())
			{
				activity.mSpinner.dismiss();
			}

			try {
				// A null or malformed result, or a missing key, throws here and ends in the error
				// dialog.
				JSONObject jsonObj = new JSONObject(result);
				String sign = jsonObj.getString("sign");
				// Only content is URL-decoded; sign and sign_type are used as received.
				String content = Uri.decode(jsonObj.getString("content"));
				String sign_type = jsonObj.getString("sign_type");

				// Only ALIX_CLIENT starts a native payment; the fields are stored on the activity
				// first so onSaveInstanceState can keep them for a retry.
				switch (activity.mPayType) {
				case ALIX_CLIENT:
					activity.mAlipay_content = content;
					activity.mAlipay_sign = sign;
					activity.mAlipay_sign_type = sign_type;

					final AlixMobileSecurePayHelper alixPay = new AlixMobileSecurePayHelper(
							activity);
					alixPay.pay(activity.mAlipay_sign, activity.mAlipay_content, activity.mAlipay_sign_type,
							activity.mAlixPayListener);
					break;
				default:
					break;
				}

			} catch (Exception e) {
				activity.showErrorDialog("获取订购商品信息失败");
			}

			return;
		}

		/**
		 * Runs on the main thread before the request; relies on mSpinner existing, which holds
		 * because page script can only call submitOrder once onCreate reached setUpWebView.
		 */
		@Override
		protected void onPreExecute() {
			activity.mSpinner.setMessage("正在获取订购信息..");
			activity.mSpinner.show();
			super.onPreExecute();
		}
	}

	/**
	 * Shows the spinner on each page start and hides it on finish or error, doing nothing once the
	 * activity is destroyed.
	 */
	static class WeiboWebViewClient extends WebViewClient {

		final PayCenterWebViewActivity activity;
		WeiboWebViewClient(PayCenterWebViewActivity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			Log.d(PayCenterWebViewActivity.TAG, "onPageFinished URL: " + url);

			if (activity.mDestroy) {
				return;
			}

			if (activity.mSpinner != null && activity.mSpinner.isShowing()) {
				activity.mSpinner.dismiss();
			}
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			Log.d(PayCenterWebViewActivity.TAG, "onPageStarted URL: " + url);
			super.onPageStarted(view, url, favicon);

			if (activity.mDestroy) {
				return;
			}

			if (activity.mSpinner != null) {
				activity.mSpinner.setMessage("正在加载网页...");
				activity.mSpinner.show();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description,
				String failingUrl) {
			Log.d(PayCenterWebViewActivity.TAG, "onReceivedError URL: " + failingUrl);
			super.onReceivedError(view, errorCode, description, failingUrl);

			if (activity.mDestroy) {
				return;
			}
			if (activity.mSpinner != null && activity.mSpinner.isShowing()) {
				activity.mSpinner.dismiss();
			}
		}

		/**
		 * Only logs redirects; the default loading decision is kept.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url){
			Log.d(PayCenterWebViewActivity.TAG, "Redirect URL: " + url);
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

}
