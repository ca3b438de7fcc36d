/*
 * Hosts a WebView login page and returns the outcome to the caller through the Messenger passed in
 * by launch. onCreate reads the app settings and launch extras, builds the WebView, clears a stale
 * login cache and loads the saved or bundled login page. The page then calls JSKitOnClient, which
 * drives native gateway login, cached-login checks and the finish paths. checkCachedLogin,
 * doGatewayLogin and verifyCachedLogin record their outcome in resultData and authResult, and
 * autoLoginSuccess later consumes authResult. Every finish path goes through sendMessageAndFinish,
 * which posts one Message and closes the activity.
 */
package cn.com.chinatelecom.account.lib;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import cn.com.chinatelecom.account.lib.bean.AuthResult;
import cn.com.chinatelecom.account.lib.bean.EnumSdkName;
import cn.com.chinatelecom.account.lib.bean.ParcelableMap;
import cn.com.chinatelecom.account.lib.bean.QueryUserInfoResult;
import cn.com.chinatelecom.account.lib.cache.CacheHelper;
import cn.com.chinatelecom.account.lib.ct.Authorizer;
import cn.com.chinatelecom.account.lib.mulutils.MULUtils;
import cn.com.chinatelecom.account.lib.mulutils.StringUtil;
import cn.com.chinatelecom.account.lib.net.NetAccess;
import cn.com.chinatelecom.account.lib.utils.DeviceInfoUtil;
import cn.com.chinatelecom.account.lib.utils.Logger;
import cn.com.chinatelecom.account.lib.utils.NetworkUtils;
import cn.com.chinatelecom.account.lib.utils.ScreenUtils;

import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.util.UEDAgent;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("NewApi")
public class AuthorizeActivity extends Activity {

	final static String logTag = AuthorizeActivity.class.getSimpleName();

	/**
	 * Key for every XXTea encrypt and decrypt here: the cached login entry, the cached device
	 * string and the encrypted login responses.
	 */
	String encryptKey;
	EnumSdkName sdkName;

	Context context;
	protected LinearLayout rootLayout = null;
	private String appKey = null;

	Intent intent = null;
	private Map additionalHeaders = null;
	Map params = null;
	private Messenger messenger = null;
	protected WebView webView = null;
	
	private AuthWebChromeClient chromeClient;
	
	private String deviceInfo = "";

	/**
	 * Static so that JSKitOnClient.redirectJs can resolve relative page names against it without
	 * going through the activity instance.
	 */
	static String loginUrl;
	/**
	 * Created lazily by putResult, then reused, so each later putResult overwrites the same five
	 * keys rather than adding new ones.
	 */
	JSONObject resultData;
	/**
	 * Set only on a successful gateway or cached login, and cleared by checkCachedLogin and
	 * autoLoginSuccess, so one success can be consumed only once.
	 */
	AuthResult authResult;
	JSONObject clientInitData = null;
	/**
	 * Phone numbers from the "mobileList" launch parameter; isMobileInList compares login results
	 * against them.
	 */
	ArrayList mobileList = null;
	ProgressBar progressBar;
	
	protected void onCreate(Bundle savedInstanceState) {
		
		// The begin_time and end_time assignments bracket all of onCreate, so the measured span
		// includes WebView setup and the first loadUrl call.
		UedApplicaionData.begin_time = System.currentTimeMillis();
		super.onCreate(savedInstanceState);
		// setContentView must run before initWebView, because initWebView adds the progress bar to
		// rootLayout's parent, which exists only after rootLayout is attached.
		rootLayout = new LinearLayout(this);
		setContentView(rootLayout);
		setRequestedOrientation(Auth.getScreenChoise(this));
		context = this;

		appKey = Auth.getAppKey(this);
		encryptKey = Auth.getAppSecret(this);
		sdkName = Auth.getSdkName(this);

		intent = getIntent();
		
		deviceInfo = intent.getStringExtra("deviceInfo");
		// additionalHeaders must be read before initWebView, because initWebView appends them to
		// the WebView user agent.
		ParcelableMap parcelableMap = (ParcelableMap) intent
				.getParcelableExtra("parcelableMap");
		if (parcelableMap != null) {
			additionalHeaders = parcelableMap.getAdditionalHeaders();
			params = parcelableMap.getParams();
		}

		initWebView(rootLayout);
		
		messenger = ((Messenger) intent
				.getParcelableExtra("mMessenger"));
		
		if(params!=null){
			try{
				// Each element is later cast to String in isMobileInList. A failed cast here is
				// only logged and leaves mobileList null, so no number ever matches.
				mobileList =(ArrayList) params.get("mobileList");
			}catch(Exception e){
				Logger.e(logTag, "list error", e);
			}
		}

		
		long loginTime = CacheHelper.getSharedPreferencePrivateLong(context,
				"aati", 0L);
		// When StringUtil.isTimeValid rejects the stored timestamp, all three cache entries are
		// reset. checkCachedLogin then finds empty strings and takes its no-cache branches.
		boolean flag = StringUtil.isTimeValid(loginTime, 7);
		if (!flag) {
			clearLoginCache();
		}
		
		// Falls back to the bundled auto_login.html asset when no URL has been saved.
		loginUrl = CacheHelper.getSharedPreferencePrivateString(context,
				"loginUrl", "file:///android_asset/ctares/auto_login.html");
		// 加载
		loadInitialUrl();
		
		UEDAgent.init(this);
		UedApplicaionData.end_time = System.currentTimeMillis();
	}

	@SuppressLint("InlinedApi")
	@SuppressWarnings("deprecation")
	private void initWebView(LinearLayout root) {
		webView = new WebView(this);
		webView.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT,
				LayoutParams.FILL_PARENT));
		webView.setBackgroundColor(Color.TRANSPARENT);
		webView.setVerticalScrollBarEnabled(false);
		// Horizontal progress bar, 7 pixels high, with a gradient drawable. Any failure while
		// styling or attaching it is only logged, so the WebView is still added below.
		progressBar = new ProgressBar(this, null,
				android.R.attr.progressBarStyleHorizontal);
		try {
			progressBar.setIndeterminate(false);
			progressBar.setBackgroundColor(getResources().getColor(
					android.R.color.transparent));
			progressBar.setProgressDrawable(getResources().getDrawable(
					R.drawable.ctasdk_progress_bar_gradient));
			progressBar.setLayoutParams(new LayoutParams(
					LayoutParams.FILL_PARENT, 7));
			((ViewGroup) root.getParent()).addView(progressBar);
		} catch (Exception e) {
			Logger.w(logTag, "setWebView throw Exception:", e);
		}
		root.addView(webView);
		WebSettings webSetting = webView.getSettings();
		// Header parameters are appended to the default user agent only when at least one header
		// was passed in. Otherwise the stock string is kept.
		if (additionalHeaders != null && additionalHeaders.size() > 0) {
			String orignaUA = webSetting.getUserAgentString();
			webSetting.setUserAgentString(orignaUA
					+ NetAccess.getUserAgentStringParams(additionalHeaders));
		}
		// API 21 and later: HTTP subresources are never loaded into HTTPS pages.
		if (Build.VERSION.SDK_INT >= 21) {
			webSetting.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
		}
		// Below API 16 the setter is called by reflection, and a missing method is only logged.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			webSetting.setAllowUniversalAccessFromFileURLs(true);
		} else {
			try {
				Method m = webSetting.getClass().getMethod(
						"setAllowUniversalAccessFromFileURLs", boolean.class);
				if (m != null)
					m.invoke(webSetting, true);
			} catch (NoSuchMethodException e1) {
				Logger.e("", "", e1);
			} catch (InvocationTargetException e1) {
				Logger.e("", "", e1);
			} catch (IllegalAccessException e1) {
				Logger.e("", "", e1);
			}
		}
		webSetting.setBuiltInZoomControls(true);
		webSetting.setJavaScriptEnabled(true);
		// JSKitOnClient methods are called from page JavaScript on a WebView background thread.
		// That is why several of them post to the main looper before touching views.
		webView.addJavascriptInterface(new JSKitOnClient(this),
				"");
		webView.setWebViewClient(new AuthWebViewClient(this, root));
		chromeClient = new AuthWebChromeClient(this);
		webView.setWebChromeClient(chromeClient);
	}

	/**
	 * Decides how to sign in from the cached login entry and the network type. A cached result
	 * with code 0 goes to a gateway login with cache fallback on mobile, to a direct cache check
	 * on wifi, or to -71002 with no network. With no usable cache, mobile tries the gateway alone,
	 * wifi gives -71007 and no network gives -71008. A connection that is neither mobile nor wifi
	 * records no result.
	 */
	final void checkCachedLogin() {
		AuthResult gateWayAuthResult = null;
		String imeiImsi = null;
		try {
			String objJsoString = CacheHelper.getSharedPreferencePrivateString(
					context, "", "");
			imeiImsi = CacheHelper.getSharedPreferencePrivateString(
					context, "aamis",
					"");
			// Both entries must be non-empty, or both are treated as absent. Half a cache never
			// reaches parsing.
			if (!TextUtils.isEmpty(objJsoString)
					&& !TextUtils.isEmpty(imeiImsi)) {
				objJsoString = MULUtils.decryptXXTea(objJsoString, encryptKey);
				imeiImsi = MULUtils.decryptXXTea(imeiImsi, encryptKey);
			} else {
				imeiImsi = null;
				objJsoString = null;
			}
			JSONObject loginParams = null;
			if (!TextUtils.isEmpty(objJsoString)) {
				loginParams = new JSONObject(objJsoString);
				gateWayAuthResult = new AuthResult().parse(loginParams);
			}
		} catch (JSONException e) {
			Logger.e("", "", e);
		} catch (Exception e) {
			Logger.e("", "", e);
		}
		// Cleared before branching so that a success from an earlier run cannot satisfy
		// autoLoginSuccess.
		authResult = null;
		if (gateWayAuthResult != null && gateWayAuthResult.result == 0) {
			if (!NetworkUtils.isNetworkAvailable(context)) {
				putResult(-71002, "",
						"无网络，登录失败", NetworkUtils.getNetworkType(context), false);
			} else if (NetworkUtils.isNetworkAvailable(context)
					&& NetworkUtils.isMobileNetwork(context)) {
				doGatewayLogin(true, gateWayAuthResult, imeiImsi);
			} else if (NetworkUtils.isWifi(context)) {
				verifyCachedLogin(gateWayAuthResult, imeiImsi);
			}
		} else {
			if (NetworkUtils.isNetworkAvailable(context)
					&& NetworkUtils.isMobileNetwork(context)) {
				doGatewayLogin(false, gateWayAuthResult, imeiImsi);
			} else if (NetworkUtils.isWifi(context)) {
				putResult(
						-71007,
						"",
						"wifi无，登录失败",
						NetworkUtils.getNetworkType(context),
						false);
			} else if (!NetworkUtils.isNetworkAvailable(context)) {
				putResult(-71008, "",
						"无网络，登录失败", "unnet", false);
			}
		}
	}

	/**
	 * A gateway response counts as success only with result 0 and a non-empty userName. On failure
	 * with iscache true it falls back to verifyCachedLogin. Otherwise it logs -71006 and records
	 * it.
	 */
	private void doGatewayLogin(boolean iscache, AuthResult cachedAuthResult,
			String cacheImeiAndImsi) {
		AuthResult gatewayAuthResult = null;
		try {
			JSONObject gatewayRspJson = Authorizer.getInstance(context)
					.wholeNetWorkGateway("");
			gatewayAuthResult = new AuthResult().parse(gatewayRspJson);
		} catch (Exception e) {
			Logger.e("", "", e);
		}
		if (gatewayAuthResult != null && gatewayAuthResult.result == 0
				&& !TextUtils.isEmpty(gatewayAuthResult.userName)) {
			authResult = gatewayAuthResult;
			putResult(
					0,
					maskMobile(gatewayAuthResult.mobileName),
					"",
					NetworkUtils.getNetworkType(context),
					isMobileInList(gatewayAuthResult.mobileName));
			// The login cache is written only when DeviceInfoUtil accepts the device identifiers,
			// so verifyCachedLogin has a device string to compare against later.
			if (DeviceInfoUtil.isImeiAndImsiValid(context)) {
				if (gatewayAuthResult != null
						&& gatewayAuthResult.result == 0
						&& !TextUtils.isEmpty(gatewayAuthResult.userName)) {
					saveLoginCache(gatewayAuthResult.toJSONObject());
				}
			}
			uploadLog(
					"doGateWayLogin",
					"2",
					NetworkUtils.getNetworkType(context),
					"0",
					"",
					gatewayAuthResult.mobileName);
		} else {
			if (iscache) {
				verifyCachedLogin(cachedAuthResult, cacheImeiAndImsi);
			} else {
				uploadLog(
						"doGateWayLogin",
						"2",
						NetworkUtils.getNetworkType(context),
						"-71006",
						"","");
				putResult(
						-71006,
						"",
						"",
						NetworkUtils.getNetworkType(context),
						false);
			}
		}
	}

	private void uploadLog(String interfacename, String step,
			String networktype, String result, String failedreason,
			String shownumber) {
		new LogUploadTask(this, interfacename, step, networktype, result,
				failedreason, shownumber).start();
	}
	
	

	/**
	 * Only fills resultData and sends nothing. islogin is stored as the string "true" or "false",
	 * not as a JSON boolean.
	 */
	final void putResult(int result, String mobile, String msg,
			String networktype, boolean islogin) {
		if (resultData == null) {
			resultData = new JSONObject();
		}
		try {
			resultData.put("result", result);
			resultData.put("mobile", mobile);
			resultData.put("networktype", networktype);
			resultData.put("msg", msg);
			resultData.put("islogin", "" + islogin);
		} catch (JSONException e) {
			Logger.e("", "", e);
		} catch (Exception e) {
			Logger.e("", "", e);
		}
	}

	/**
	 * Writes three entries in one commit: the current time for the expiry check in onCreate, the
	 * encrypted device string, and the encrypted login JSON read back by checkCachedLogin.
	 */
	private void saveLoginCache(JSONObject data) {
		if (data == null) {
			return;
		}
		try {
			SharedPreferences.Editor editor = CacheHelper.getSharedPreferencePrivateEditor(context);
			if (editor != null) {
				editor.putLong("aati",
							      System.currentTimeMillis());
				String imeiImsi = DeviceInfoUtil
						.getImeiAndImsi(context);
				editor.putString(
						"aamis",
						MULUtils.encryptXXTea(
								imeiImsi, encryptKey));
				editor.putString("", MULUtils.encryptXXTea(
						data.toString(), encryptKey));
				editor.commit();
			}
		} catch (Exception e) {
			Logger.e(logTag, "save error", e);
		}

	}
	
	/**
	 * Resets the same three entries that saveLoginCache writes. Empty strings make
	 * checkCachedLogin and buildClientInitData see no cache.
	 */
	private void clearLoginCache(){
		try {
			SharedPreferences.Editor editor = CacheHelper.getSharedPreferencePrivateEditor(context);
			if (editor != null) {
				editor.putLong("aati", 0L);
				editor.putString("aamis", "");
				editor.putString("", "");
				editor.commit();
			}
		} catch (Exception e) {
			Logger.e("clearLd", "save error", e);
		}
	}

	/**
	 * Only 11-character values are masked, for example "13812345678" becomes "138****5678". An
	 * empty string or any other length is returned unchanged.
	 */
	private String maskMobile(String mobileNameOrigin) {
		StringBuffer result = new StringBuffer(mobileNameOrigin);
		if (TextUtils.isEmpty(mobileNameOrigin)) {
			return result.toString();
		}
		if (mobileNameOrigin.length() == 11) {
			result = result.replace(3, 7, "****");
		}
		return result.toString();
	}

	/**
	 * The cached token is accepted only when the device string matches, the live user-info query
	 * returns 0, and both userName and userId equal the cached values. userId is compared as text
	 * by prefixing the queried id with "". A mismatch on query gives -71004, and a device mismatch
	 * gives -71005.
	 */
	private void verifyCachedLogin(AuthResult cachedAuthResult,
			String cacheImeiAndImsi) {
		if (DeviceInfoUtil.isImeiAndImsiEquals(context,
				cacheImeiAndImsi)
				&& cachedAuthResult != null) {
			String accesstoken2 = cachedAuthResult.accessToken;
			QueryUserInfoResult quest = null;
			try {
				quest = Authorizer.getInstance(context).querUserInfo(
						accesstoken2);
			} catch (Exception e) {
				Logger.e("error", "error request", e);
			}
			if (quest != null && quest.result == 0
					&& !TextUtils.isEmpty(quest.userName)
					&& quest.userName.equals(cachedAuthResult.userName)&&cachedAuthResult.userId.equals(""+quest.userId)) {
				authResult = cachedAuthResult;
				putResult(
						0,
						maskMobile(cachedAuthResult.mobileName),
						"",
						NetworkUtils.getNetworkType(context),
						isMobileInList(cachedAuthResult.mobileName));
				uploadLog(
						"doCacheRequest",
						"2",
						NetworkUtils.getNetworkType(context),
						"0",
						"",
						cachedAuthResult.mobileName);
			} else {
				uploadLog(
						"doCacheRequest",
						"2",
						NetworkUtils.getNetworkType(context),
						"-71004",
						"",
						"");
				putResult(
						-71004,
						"",
						"",
						NetworkUtils.getNetworkType(context),
						false);
			}
		} else {
			uploadLog(
					"doCacheRequest",
					"2",
					NetworkUtils.getNetworkType(context),
					"-71005",
					"卡不一致,登录失败",
					"");
			putResult(
					-71005, "",
					"",
					NetworkUtils.getNetworkType(context),
					false);
		}
	}

	/**
	 * Exact, case-sensitive match by linear scan. An empty input or a null list returns false, and
	 * empty list entries are skipped.
	 */
	boolean isMobileInList(String mobileNameOrigin) {
		if(TextUtils.isEmpty(mobileNameOrigin)||mobileList ==null)return false;
		int count =mobileList.size();
		for(int i=0;i<count;i++){
			String mobileNumber = (String) mobileList.get(i);
			if(!TextUtils.isEmpty(mobileNumber)&&mobileNumber.equals(mobileNameOrigin))
				return true;
		}
		return false;
	}

	/**
	 * Returns null when the text is not JSON or has no returnParas. If "result" is missing, getInt
	 * throws after dataJsonObject is assigned, and the partly filled object is still returned
	 * without result or msg.
	 */
	final JSONObject parseLoginResponse(String reponseStr) {
		JSONObject dataJsonObject = null;
		try {
			JSONObject reponseJson = new JSONObject(reponseStr);
			String returnParas = reponseJson.optString("returnParas");
			if (!TextUtils.isEmpty(returnParas)) {
				dataJsonObject = parseEncryptedParams(returnParas);
				if (dataJsonObject != null) {
					dataJsonObject.put("result",
							reponseJson.getInt("result"));
					dataJsonObject.put("msg",
							reponseJson.optString("msg"));
				}
			}
		} catch (JSONException e) {
			Logger.e("", "JSONException", e);
		}
		return dataJsonObject;
	}

	final void finishWithResult(String resutltStr) {
		JSONObject result = null;
		try {
			result = new JSONObject(resutltStr);
		} catch (JSONException e) {
			Logger.w(logTag, "finishResult throw JSONException:", e);
		}
		// A string that does not parse reaches finishWithData as null, so the caller still gets a
		// message and the activity still closes.
		finishWithData(result);
	}
	
	void finishWithData(JSONObject data) {
		// Every page-driven finish is sent with what = -8000. The JSON payload carries the actual
		// outcome.
		sendResult(-8000, data);
	}
	
	void sendResult(int resultCode, JSONObject data) {
		Message msg = Message.obtain();
		msg.what = resultCode;
		msg.obj = data;
		sendMessageAndFinish(msg);
	}

	/**
	 * finish() runs whether or not a messenger exists and whether or not send throws, so the
	 * activity never stays open waiting on delivery.
	 */
	private void sendMessageAndFinish(Message msg) {
		if (messenger != null) {
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
				Logger.w(logTag, "finishResult throw Exception:", e);
			} catch (RuntimeException e) {
				Logger.w(logTag, "finishResult throw Exception:", e);
			} catch (Exception e) {
				Logger.w(logTag, "finishResult throw Exception:", e);
			}
		}
		finish();
	}

	/**
	 * Two-stage decode: the outer URL-style parameters give "paras", which is decrypted and parsed
	 * again as URL parameters. If decryption yields an empty string, the outer object is kept. The
	 * "mailp" key is removed from whichever object is returned.
	 */
	private JSONObject parseEncryptedParams(String reponseStr) {
		JSONObject reponseJson = NetAccess.parseUrlParams(reponseStr);
		if (reponseJson != null) {
			reponseStr = reponseJson.optString("paras");
			reponseStr = MULUtils.decryptXXTea(reponseStr, encryptKey);
			if (!TextUtils.isEmpty(reponseStr)) {
				reponseJson = NetAccess.parseUrlParams(reponseStr);
			}
			if (reponseJson != null) {
				reponseJson.remove("mailp");
			}
		}
		return reponseJson;
	}

	/**
	 * Builds the JSON handed to the page by getClientInitData. logincache is "true" only when the
	 * cached login entry decrypts to a non-empty string. hideTop and hasat are turned into text
	 * with + "", so a missing key becomes "null" instead of failing. Null params leave
	 * clientInitData null.
	 */
	void buildClientInitData(Map params) {
		if (params != null) {
			String logInCacheStatus = CacheHelper
					.getSharedPreferencePrivateString(
							context, "",
							"");
			logInCacheStatus = TextUtils.isEmpty(logInCacheStatus) ? ""
					: MULUtils.decryptXXTea(logInCacheStatus, encryptKey);
			logInCacheStatus = TextUtils.isEmpty(logInCacheStatus) ? "false"
					: "true";
			Logger.e("logincache", logInCacheStatus + "");
			JSONObject clientInitJson = new JSONObject();
			try {
				clientInitJson.put("loginway",
						(String) params.get("loginWay"));
				clientInitJson.put("accounttype",
						(String) params.get("accountType"));
				clientInitJson.put("networktype",
						NetworkUtils.getNetworkType(context));
				clientInitJson.put("logincache", logInCacheStatus);
				clientInitJson.put("deviceid",
						deviceInfo == null ? "" : deviceInfo);
				clientInitJson.put("appkey", appKey);
				clientInitJson.put("appname",
						(String) params.get("appName"));
				clientInitJson.put("showthirdlogin",
						(String) params.get("showThirdLogin"));
				clientInitJson.put("hidetop", params.get("hideTop") + "");
				clientInitJson.put("hasat", params.get("hasat") + "");
			} catch (JSONException e) {
				Logger.e("", "", e);
			} catch (Exception e) {
				Logger.e("", "", e);
			}
			clientInitData = clientInitJson;
		}
	}

	private void loadInitialUrl() {
		Logger.e(logTag, " requestWebView.requestWebviewUrl ---"
				+ loginUrl);
		if (!TextUtils.isEmpty(loginUrl)) {
			webView.loadUrl(loginUrl);
		} else {
			webView.loadUrl("file:///android_asset/ctares/auto_login.html");
		}
	}


	/**
	 * The extra keys written here must match those read in onCreate. params and additionalHeaders
	 * travel together inside one ParcelableMap.
	 */
	public static void launch(Context context, String appKey, Map params,
			Map additionalHeaders, Messenger messenger, String deviceInfo) {
		Intent intent = new Intent(context, AuthorizeActivity.class);
		intent.putExtra("parcelableMap", new ParcelableMap(params,
				additionalHeaders));
		intent.putExtra("mMessenger",messenger);
		intent.putExtra("deviceInfo",deviceInfo);
		context.startActivity(intent);
	}


	@Override
	@SuppressWarnings("deprecation")
	public void finish() {
		super.finish();
	}


	@Override
	protected void onDestroy() {
		try {
			if (rootLayout != null) {
				rootLayout.removeAllViews();
			}
		} catch (Exception e) {
			Logger.w(logTag, "onDestroy Exception", e);
		}
		try {
			if (webView != null) {
				webView.setVisibility(View.GONE);
				webView.removeAllViews();
				webView.destroy();
			}
		} catch (Exception e) {
			Logger.w(logTag, "onDestroy Exception", e);
		}
		super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		// Back navigation depends on the current page. error, login and sms_login pages return to
		// loginUrl, and auto_login ends with -7002. Other pages go back in history, and a null URL
		// does nothing. With no history, the activity ends with -7002.
		if (webView != null && webView.canGoBack()) {
			Logger.e(logTag, "onBackPressed");
			Logger.e(logTag, "onBackPressed requestWebviewUrl=="
					+ loginUrl);

			if (webView.getUrl() != null) {
				if (webView.getUrl().contains("/error.html")
						|| webView.getUrl().contains("/login.html")|| webView.getUrl().contains("/sms_login.html")) {
					webView.loadUrl(loginUrl);
				} else if (webView.getUrl().contains("/auto_login.html")) {
					Logger.e(logTag, "mWebView.getUrl().contains(\"auto_login.html\")");
					finishWithData(StateCodeDescription.setResultCodeAndMsg(
							new JSONObject(), -7002,
							""));
				} else {
					webView.goBack();

				}
			}
		} else {
			finishWithData(StateCodeDescription.setResultCodeAndMsg(
					new JSONObject(), -7002,
					""));
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Request codes 10000 and 10001 pass the picked Uri to the chrome client, or null when the
		// result is not RESULT_OK or there is no data.
		if (requestCode == 10000) {
			if (chromeClient != null) {
				Uri result = (data == null || resultCode != RESULT_OK) ? null
						: data.getData();
				chromeClient.receiveData(result);
			}
		} else if (requestCode == 10001) {
			if (chromeClient != null) {
				Uri result = (data == null || resultCode != RESULT_OK) ? null
						: data.getData();
				chromeClient.receiveDataFor5(result);
			}
		}
		// Runs for any request code. If the returned intent has a non-empty "result" extra, it is
		// decrypted, parsed and forwarded with what = 0, which closes the activity. A failure is
		// only logged and the activity stays open.
		Message msg = Message.obtain();
		if (data != null
				&& !TextUtils.isEmpty(data.getStringExtra("result"))) {
			String result = data.getStringExtra("result");
			try {
				String resultStr = MULUtils.decryptXXTea(result,
						"cn.com.chinatelecom.account");
				JSONObject resultJSONObject = new JSONObject(
						resultStr);
				int resultCode2 = resultJSONObject.optInt("result");

				// results with code 7002 are ignored
				switch (resultCode2) {
				case 7002: {
					break;
				}
				default: {

					msg.obj = resultJSONObject;
					msg.what = 0;
					sendMessageAndFinish(msg);
					break;
				}
				}
			} catch (Exception e) {
				Logger.w(logTag, "onActivityResult Exception", e);
				msg.what = -1;
			}
		}
	}
	
	//统计代码
	@Override
	public boolean dispatchTouchEvent(MotionEvent event){
		 UEDAgent.dispatchTouchEvent(event);
		 return super.dispatchTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Each hook reports to UEDAgent and then calls the framework method, except onStop, which
		// calls super first.
		UEDAgent.onHomeKeyDown(keyCode, event);
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onPause() {
		UEDAgent.onPause(this);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
			String[] permissions, int[] grantResults) {
		UEDAgent.onRequestPermissionsResult(this, requestCode, permissions,
				grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	@Override
	public void onResume() {
		UEDAgent.onResume(this);
		super.onResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		UEDAgent.onStop(this);
	}
	

	/**
	 * Bridge called by page JavaScript. Each method maps a page event to a native action or to one
	 * of the activity's finish paths, reaching activity state through the held reference.
	 */
	final class JSKitOnClient {

		final AuthorizeActivity activity;

		JSKitOnClient(AuthorizeActivity activity) {
			this.activity = activity;
		}

		@JavascriptInterface
		public String isNetworkAvailable(String s) {
			return NetworkUtils.isNetworkAvailable(activity.context) ? "true"
					: "false";
		}

		@JavascriptInterface
		public void redirectJs(String jsonStr) {
			try {
				JSONObject json = new JSONObject(jsonStr);
				String toUrl = json.getString("toUrl");
				if (toUrl != null && !toUrl.startsWith("http")
						&& !TextUtils.isEmpty(AuthorizeActivity.loginUrl)) {

					toUrl = AuthorizeActivity.loginUrl.substring(0,
							AuthorizeActivity.loginUrl.lastIndexOf(47) + 1) + toUrl;
				}
				final String urlT = toUrl;
				Handler handle = new Handler(activity.context.getMainLooper());
				// Navigation is posted to the main looper 200 ms later, because bridge calls do
				// not arrive on the UI thread.
				handle.postDelayed(new RedirectTask(this, urlT), 200);
			} catch (Exception e) {
				Logger.e("", "", e);
			}
		}

		@JavascriptInterface
		public String getClientInitData() {
			if (activity.clientInitData == null) {
				activity.buildClientInitData(activity.params);
			}
			if (activity.clientInitData == null) {
				return "";
			} else {
				return activity.clientInitData.toString();
			}
		}

		@JavascriptInterface
		public void gatewayLogin() {
			Thread gatewayThread = new GatewayLoginThread(this);
			gatewayThread.start();
		}

		/**
		 * Succeeds only when an earlier native login left authResult with code 0. Otherwise it
		 * records -71001 and schedules DelayedLoginTask in 300 ms. authResult is cleared either
		 * way.
		 */
		@JavascriptInterface
		public void autoLoginSuccess() {
			Logger.e("mangos", "");
			if (activity.authResult != null
					&& activity.authResult.result == 0) {
				activity.sendResult(
						0,
						activity.authResult.toJSONObject());
			} else {
				activity.putResult(-71001,
						"", "",
						NetworkUtils.getNetworkType(activity.context), false);
				Handler handle = new Handler(activity.context.getMainLooper());
				handle.postDelayed(new DelayedLoginTask(this), 300);

			}
			activity.authResult = null;
		}

		/**
		 * A successful login whose number is in mobileList does not finish. ReloadLoginTask is
		 * scheduled instead. Any other parsed result, success or failure, finishes the activity.
		 * Empty or unparseable input finishes with -7005.
		 */
		@JavascriptInterface
		public void loginSuccess(String jsonStr) {
			boolean isValidateLogin = true;
			JSONObject result = null;
			if (!TextUtils.isEmpty(jsonStr)) {
				result = activity.parseLoginResponse(jsonStr);
			}
			if (result != null) {
				AuthResult authResult = null;
				try {
					authResult = new AuthResult().parse(result);
				} catch (Exception e) {
					Logger.e(AuthorizeActivity.logTag, "Exception e", e);
				}
				if (authResult != null && authResult.result == 0) {
					if (activity.isMobileInList(authResult.mobileName)) {
						isValidateLogin = false;
						Handler handle = new Handler(
								activity.context.getMainLooper());
						handle.postDelayed(new ReloadLoginTask(this), 300);

					}
				}
			} else {
				result = StateCodeDescription.setResultCodeAndMsg(
						new JSONObject(), -7005,
						"");
			}
			if (isValidateLogin) {
				activity.finishWithData(result);
			}
		}

		@JavascriptInterface
		public String getClassName() {
			return "";
		}

		/**
		 * Result -5000 only shows the message as a toast and keeps the page open. Any other code
		 * finishes. Invalid JSON finishes with null data.
		 */
		@JavascriptInterface
		public void methodWithJsonPara(String jsonStr) {
			JSONObject result = null;
			try {
				result = new JSONObject(jsonStr);
				if (-5000 == result.optInt("result")) {
					if (!TextUtils.isEmpty(result
							.optString("msg"))) {
						Logger.showToast(activity.context, result
								.optString("msg"));
					}
					return;
				}
			} catch (JSONException e) {
				Logger.w(AuthorizeActivity.logTag,
						"JSKitOnClient methodWithJsonPara JSONException",
						e);
			}
			activity.finishWithData(result);
		}

		@JavascriptInterface
		public void logined(String objJsoString) {
			JSONObject result = MULUtils.decryptResponseData(
					objJsoString, activity.encryptKey);
			activity.finishWithData(result);
		}

		@JavascriptInterface
		public void myPageColse(String jsonStr) {
			activity.finishWithResult(jsonStr);
		}

		@JavascriptInterface
		public void loginOut(String jsonStr) {
			activity.finishWithResult(jsonStr);
		}

		@JavascriptInterface
		public void callClientKeyBoard(String jsonStr) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					activity.webView.requestFocus(View.FOCUS_DOWN);
					try {
						InputMethodManager imm = (InputMethodManager) activity
								.getSystemService(Context.INPUT_METHOD_SERVICE);
						// toggleSoftInput shows the keyboard if it is hidden and hides it if it is
						// shown, so repeated calls alternate.
						imm.toggleSoftInput(0,
								InputMethodManager.HIDE_NOT_ALWAYS);
						imm.isActive();
					} catch (Exception e) {
						Logger.e("", "", e);
					}
				}
			});
		}

		@JavascriptInterface
		public void hideClientKeyBoard() {
			ScreenUtils.hideSoftInput(activity.context);
		}

		/**
		 * Usable height for the page, in dp: screen height minus the status bar, both in pixels,
		 * converted by ScreenUtils.pxToDp. For example, 1920 and 72 pixels give 1848 pixels before
		 * conversion.
		 */
		@JavascriptInterface
		public int getScreenHeight() {
			int screenH = ScreenUtils.getScreenHeight(activity);
			int stateBar = ScreenUtils.getStatusBarHeight(activity);
			return (int) ScreenUtils.pxToDp(activity.context, screenH - stateBar);
		}

	}
}
