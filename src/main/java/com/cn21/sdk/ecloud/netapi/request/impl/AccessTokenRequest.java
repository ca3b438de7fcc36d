/*
 * Builds an access-token request, sends it over GET and reads the JSON reply into an
 * AccessTokenBean with Gson. A caller first picks a grant with one of the setGrantBy methods. That
 * method stores the grant type and identity and clears any parameters built so far. send then
 * turns the stored state into request parameters, adds the app signature and the timestamp, and
 * issues the request to the fixed token address. Error replies go through onError, which reads the
 * JSON failure body.
 */
package com.cn21.sdk.ecloud.netapi.request.impl;

import com.google.gson.Gson;

import com.cn21.sdk.ecloud.netapi.ECloudConfig;
import com.cn21.sdk.ecloud.netapi.Session;
import com.cn21.sdk.ecloud.netapi.bean.AccessTokenBean;
import com.cn21.sdk.ecloud.netapi.bean.AccessTokenFailBean;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.request.RestfulRequest;
import com.cn21.sdk.ecloud.netapi.util.HelperUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpEntity;
import org.apache.http.client.ClientProtocolException;

/**
 * 获取token请求
 */
public class AccessTokenRequest extends RestfulRequest<AccessTokenBean> {

	private static final String ACTION_NAME = "open/oauth2/accessToken.action";
	private static final String REQUEST_URI = "http://cloud.189.cn/open/oauth2/accessToken.action";
	/**
	 * Milliseconds since the epoch, fixed at construction; it feeds both the app signature and the
	 * timestamp parameter, so the two always carry the same value.
	 */
	private long mTimeStamp;

	/**
	 * 以用户名和密码的组合的方式授权
	 */
	private static final String GRANTTYPE_PASSWORD = "password";
	/**
	 * 以authorization_code方式授权
	 */
	private static final String GRANTTYPE_AUTH_CODE = "authorization_code";
	/**
	 * 以refresh token方式授权
	 */
	private static final String GRANTTYPE_REFRESHTOKEN = "refresh_token";
	/**
	 * 中国电信天翼帐号登陆
	 */
	private static final String GRANTTYPE_189_PASSPORT = "189_passport";
	/**
	 * 中国电信IMSI方式
	 */
	private static final String GRANTTYPE_189_IMSI = "189_imsi";
	/**
	 * 以e189 accessToken方式授权
	 */
	private static final String GRANTTYPE_E189_ACCESS_TOKEN = "e189_accessToken";

	/**
	 * Grant type chosen by the last setGrantBy call; the identity and password below belong to
	 * that grant, and send reads all three.
	 */
	private String mGrantType;
	/**
	 * Holds the login name, code, refresh token, account, imsi or access token, depending on the
	 * grant type.
	 */
	private String mIdentityObject;
	private String mPassword;

	public AccessTokenRequest() {
		super("GET");
		mTimeStamp = System.currentTimeMillis();
	}

	/**
	 * @param timeStamp 时间戳（绝对毫秒）
	 */
	public AccessTokenRequest(long timeStamp) {
		super("GET");
		mTimeStamp = timeStamp;
	}

	/**
	 * 设置应用签名（appKey and appSignature）
	 */
	private void setupSignature() {
		// 获取应用Key和Secret
		final String appKey = ECloudConfig.msAppKey;
		final String appSecret = ECloudConfig.msAppSecret;
		// Without both the key and the secret, neither appKey nor appSignature is added, and the
		// request still goes out.
		if (appKey != null && appSecret != null) {
			// 设置请求参数
			setRequestParam("appKey", appKey);
			// 设置请求参数(时间戳是biz参数 要参与签名)
			setRequestParam("appSignature", 
					HelperUtil.getAppSignature(appKey, appSecret, mTimeStamp));
		}
	}
	
	@Override
	protected void onError(InputStream err, int responseCode, HttpEntity entity)
			throws IOException, ECloudResponseException {
		// A readable error body is parsed as AccessTokenFailBean and raised only when its success
		// flag is false; with no body, the exception carries just the status code.
		if (err != null) {
			InputStreamReader isr = new InputStreamReader(err, "UTF-8");
			Gson jp = new Gson();
			AccessTokenFailBean res = jp.fromJson(isr, AccessTokenFailBean.class);
			if (res!= null && !res.success) {
				throw new ECloudResponseException(res.errormsg, res.errormsg);
			}
		} else {
			throw new ECloudResponseException("StatusCode:" + responseCode + " No response content!");
		}
	}	
	
	/**
	 * 设置使用用户名和密码授权
	 * @param loginName	用户登录名
	 * @param password	用户密码
	 */
	public void setGrantByPassword(String loginName, String password) {
		// Clearing the built parameters makes the next send rebuild them from this grant; each
		// grant setter does the same.
		mRequestParams.clear();
		mGrantType = GRANTTYPE_PASSWORD;
		mIdentityObject = loginName;
		mPassword = password;
	}
	
	/**
	 * 设置使用第三方的authorization_code授权
	 * @param code
	 */
	public void setGrantByAuthCode(String code) {
		mRequestParams.clear();
		mGrantType = GRANTTYPE_AUTH_CODE;
		mIdentityObject = code;
	}
	
	/**
	 * 设置使用用户refresh token的授权
	 * @param refreshToken
	 */
	public void setGrantByRefreshToken(String refreshToken) {
		mRequestParams.clear();
		mGrantType = GRANTTYPE_REFRESHTOKEN;
		mIdentityObject = refreshToken;
	}
	
	/**
	 * 设置使用天翼帐号的授权
	 * @param account 天翼帐号
	 */
	public void setGrantBy189Passport(String account) {
		mRequestParams.clear();
		mGrantType = GRANTTYPE_189_PASSPORT;
		mIdentityObject = account;
	}
	
	/**
	 * 手机终端IMSI方式登陆
	 * @param imsi
	 */
	public void setGrantByIMSI(String imsi) {
		mRequestParams.clear();
		mGrantType = GRANTTYPE_189_IMSI;
		mIdentityObject = imsi;
	}
	
	/**
	 * 设置使用e189 accessToken的授权
	 */
	public void setGrantBye189AccessToken(String e189AccessToken) {
		mRequestParams.clear();
		mGrantType = GRANTTYPE_E189_ACCESS_TOKEN;
		mIdentityObject = e189AccessToken;
	}
	
	private static final String RESPONSE_ENCODING = "UTF-8";
	@Override
	public AccessTokenBean send(Session s) 
			throws ECloudResponseException, ClientProtocolException, 
			IOException, CancellationException, IllegalArgumentException {
		// Parameters are built only when none exist yet, so a second send without a new grant
		// reuses the same signature and timestamp.
		if (mRequestParams.isEmpty()) {
			if (mGrantType == null || mGrantType.length() == 0) {
				throw new IllegalArgumentException("Grant type is empty!");
			}
			if (mIdentityObject == null || mIdentityObject.length() == 0) {
				throw new IllegalArgumentException("Identity is empty!");
			}
			// 设置应用签名
			setupSignature();
			setRequestParam("grantType", mGrantType);
			// The identity goes under a parameter name chosen by the grant: for example, a
			// password grant sends loginName and password, and a refresh_token grant sends
			// refreshToken.
			if (mGrantType.equals(GRANTTYPE_PASSWORD)) {
				setRequestParam("loginName", mIdentityObject);
				// The password is checked only for the password grant; no other grant sends one.
				if (mPassword == null || mPassword.length() == 0) {
					throw new IllegalArgumentException("password is empty!");
				}
				setRequestParam("password", mPassword);
			} else if (mGrantType.equals(GRANTTYPE_AUTH_CODE)) {
				setRequestParam("code", mIdentityObject);
			} else if (mGrantType.equals(GRANTTYPE_189_PASSPORT)) {
				setRequestParam("account", mIdentityObject);
			} else if (mGrantType.equals(GRANTTYPE_189_IMSI)) {
				setRequestParam("imsi", mIdentityObject);
			} else if (mGrantType.equals(GRANTTYPE_REFRESHTOKEN)) {
				setRequestParam("refreshToken", mIdentityObject);
			} else if (mGrantType.equals(GRANTTYPE_E189_ACCESS_TOKEN)) {
				setRequestParam("e189AccessToken", mIdentityObject);
			}
			// 设置时间戳(绝对毫秒)
			setRequestParam("timestamp", String.valueOf(mTimeStamp));
		}
		final InputStream in = send(REQUEST_URI);
		// Cancellation is checked after the call returns, so a cancelled request throws even when
		// a body arrived.
		if (mbCancelled)
			throw new CancellationException();
		if (in != null) {
			final InputStreamReader isr = new InputStreamReader(in, RESPONSE_ENCODING);
			// The reply body is decoded as UTF-8 JSON straight into the bean.
			final AccessTokenBean atb = new Gson().fromJson(isr, AccessTokenBean.class);
			return atb;
		} else {
			throw new ECloudResponseException("No response content!");
		}
	}

}
