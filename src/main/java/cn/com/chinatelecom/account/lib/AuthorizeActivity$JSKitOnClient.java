package cn.com.chinatelecom.account.lib;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;

import cn.com.chinatelecom.account.lib.bean.AuthResult;
import cn.com.chinatelecom.account.lib.mulutils.MULUtils;
import cn.com.chinatelecom.account.lib.utils.Logger;
import cn.com.chinatelecom.account.lib.utils.NetworkUtils;
import cn.com.chinatelecom.account.lib.utils.ScreenUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class AuthorizeActivity$JSKitOnClient {

	final AuthorizeActivity activity;

	AuthorizeActivity$JSKitOnClient(AuthorizeActivity activity) {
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
		activity.webView.requestFocus(View.FOCUS_DOWN);
		try {
			InputMethodManager imm = (InputMethodManager) activity
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.toggleSoftInput(0,
					InputMethodManager.HIDE_NOT_ALWAYS);
			imm.isActive();
		} catch (Exception e) {
			Logger.e("", "", e);
		}
	}

	@JavascriptInterface
	public void hideClientKeyBoard() {
		ScreenUtils.hideSoftInput(activity.context);
	}

	@JavascriptInterface
	public int getScreenHeight() {
		int screenH = ScreenUtils.getScreenHeight(activity);
		int stateBar = ScreenUtils.getStatusBarHeight(activity);
		return (int) ScreenUtils.pxToDp(activity.context, screenH - stateBar);
	}

}
