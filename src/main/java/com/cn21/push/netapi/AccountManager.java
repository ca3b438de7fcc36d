/*
 * Keeps the device's push registration, whose openId sits in BindResponse.message, and the binding
 * of a mobile number to that openId. Both are cached as JSON through AccountInfoStore, and PushApi
 * is called only when the cache is missing, stale or due for a server refresh. getRegisterInfo is
 * the base step: refreshRegisterInfo, bindAppAccountOpenId and unbindAppAccountOpenId each start
 * by calling it to get the openId. The four methods that call PushApi are synchronized on the
 * single instance handed out by getInstance, so their steps do not interleave.
 */
package com.cn21.push.netapi;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.push.model.BaseResponse;
import com.cn21.push.model.BindAccountInfo;
import com.cn21.push.model.BindResponse;
import com.cn21.push.netapi.client.PushApi;
import com.cn21.push.storage.AccountInfoStore;
import com.cn21.push.util.LogUtil2;

public class AccountManager {

	private static final String TAG = "b";

	/**
	 * Created lazily by getInstance under the class lock.
	 */
	private static AccountManager instance = null;

	/**
	 * Returns the record from getRegisterInfo, or null when there is none or it has no openId.
	 * When serverTime is over three days old, it asks PushApi.updateServerInfo for fresh data. A
	 * reply with code 0 is cached, but the object returned is still the one read before the
	 * update. A blank update reply yields null.
	 */
	public synchronized BindResponse refreshRegisterInfo(Context context, long version, String paramPrivateKey) {
		BindResponse regResult = getRegisterInfo(context, version, paramPrivateKey);
		if (regResult == null || TextUtils.isEmpty(regResult.message)) {
			return null;
		}

		if (!isServerCacheExpired(regResult)) {
			LogUtil2.log(TAG, "存在有效服务器缓存信息");
		} else {
			// Kept before the call so that the refreshed record carries the original openId time,
			// which isOpenIdStale counts its seven days from.
			long oldOpenIdUpdateTime = regResult.expireTime;
			String openId = regResult.message;
			String registerResultJson = new PushApi().updateServerInfo(context, version, openId, paramPrivateKey);
			if (!TextUtils.isEmpty(registerResultJson)) {
				BindResponse newRegisterResult = JsonParser.parseRegisterJson(registerResultJson);
				if (newRegisterResult != null && newRegisterResult.code == 0) {
					// The reply is parsed as a register record, but its openId is replaced with
					// the known one.
					newRegisterResult.message = openId;
					newRegisterResult.expireTime = oldOpenIdUpdateTime;
					// Resetting serverTime to now restarts the three-day window checked by
					// isServerCacheExpired.
					newRegisterResult.serverTime = System.currentTimeMillis();
					cacheRegisterInfo(context, newRegisterResult);
				}
			} else {
				return null;
			}
		}
		return regResult;
	}

	/**
	 * Builds the JSON with JsonParser.buildRegisterJson and stores it. If building throws, an
	 * empty string is stored, which getRegisterInfo treats as no cache.
	 */
	public void cacheRegisterInfo(Context context, BindResponse registerResult) {
		AccountInfoStore accountInfoStore = new AccountInfoStore(context);
		String registerJsonStr = "";
		try {
			registerJsonStr = JsonParser.buildRegisterJson(registerResult);
		} catch (Exception e) {

		}
		accountInfoStore.saveRegisterInfo(registerJsonStr);
	}


	/**
	 * Uses the cached record when it parses and its openId is under seven days old. Otherwise it
	 * registers again through PushApi.register. A reply with code 0 is stamped with the current
	 * time and cached. A reply with another code is returned without caching, and a blank reply
	 * gives null.
	 */
	public synchronized BindResponse getRegisterInfo(Context context, long appId, String paramPrivateKey) {
		AccountInfoStore accountInfoStore = new AccountInfoStore(context);
		String localAccountInfoJson = accountInfoStore.getRegisterInfo();
		BindResponse regResult = null;
		// Starts true, so a missing, unparsable or stale cache each lead to a new registration.
		boolean bLocalCacheFailure = true;
		if (!TextUtils.isEmpty(localAccountInfoJson)) {
			LogUtil2.logDebug(TAG, "getRegisterInfo 存在注册缓存信息");
			regResult = JsonParser.parseRegisterJson(localAccountInfoJson);
			if (regResult != null && !isOpenIdStale(regResult)) {
				bLocalCacheFailure = false;
			}
		}
		
		if (bLocalCacheFailure) {
			PushApi pushApi = new PushApi();
			String registerJsonStr = pushApi.register(context, appId, paramPrivateKey);
			if (!TextUtils.isEmpty(registerJsonStr)) {
				regResult = JsonParser.parseRegisterJson(registerJsonStr);
				if (regResult != null && regResult.code == 0) {
					// expireTime holds the openId's issue time, so isOpenIdStale counts seven days
					// from this moment.
					regResult.expireTime = System.currentTimeMillis();
					regResult.serverTime = System.currentTimeMillis();
					cacheRegisterInfo(context, regResult);
				}
			} else {
				return null;
			}
		}
		return regResult;
	}

	/**
	 * True once more than 259,200,000 ms (three days) have passed since serverTime. For example,
	 * serverTime four days ago gives 345,600,000, so it returns true.
	 */
	public boolean isServerCacheExpired(BindResponse registerResult) {
		long serverUpdateTime = registerResult.serverTime;
		long now = System.currentTimeMillis();
		return now - serverUpdateTime > 3 * 24 * 3600 * 1000;
	}


	/**
	 * Sends an unbind for the mobile number along with the current openId. If getRegisterInfo
	 * yields no openId, the openId is empty and the request is still sent. The reply text is
	 * returned as received, whether or not it parsed.
	 */
	public synchronized String unbindAppAccountOpenId(Context context, long appId, String currentAppKey, String mobile) {

		LogUtil2.log(TAG, "getUnBindAppAccountOpenIdInfo(),appId:" + appId + ",openId:" + "" + ",mobile:" + mobile + ",imsi:" + "");

		String currentOpenId = "";
		BindResponse registerResult = getRegisterInfo(context, appId, currentAppKey);
		if (registerResult != null && !TextUtils.isEmpty(registerResult.message)) {
			currentOpenId = registerResult.message;
		} else {
			LogUtil2.log("TAG", "注册信息openId为空，解绑登录账号失败");
		}

		PushApi pushApi = new PushApi();
		String unBindResultStr = pushApi.unbindAppAccount(context, appId, currentOpenId, currentAppKey, mobile);
		LogUtil2.log(TAG, "getUnBindAppAccountOpenIdInfo()，解除绑定的响应结果unBindResultStr：" + unBindResultStr);
		if (!TextUtils.isEmpty(unBindResultStr)) {
			BaseResponse baseResult = JsonParser.parseBaseResult(unBindResultStr);
			// Only a parsed code of 0 removes the cached binding for this mobile.
			if (baseResult != null && baseResult.resultCode == 0) {
				AccountInfoStore accountInfoStore = new AccountInfoStore(context);
				accountInfoStore.removeBindAccountOpenIdInfo(mobile);
				LogUtil2.log(TAG, "getUnBindAppAccountOpenIdInfo()，移除本地缓存的app登录账号和openId绑定信息");
			}
		}
		return unBindResultStr;
	}

	/**
	 * A record without an openId is stale. Otherwise it is stale once more than 604,800,000 ms
	 * have passed since expireTime. For example, expireTime eight days ago gives 691,200,000, so
	 * it returns true.
	 */
	public boolean isOpenIdStale(BindResponse registerResult) {
		
		if(TextUtils.isEmpty(registerResult.message)) {
			return true;
		}
		
		String currentOpenId = registerResult.message;
		long openIdUpdateTime = registerResult.expireTime;

		long now = System.currentTimeMillis();
		return now - openIdUpdateTime > 7 * 24 * 3600 * 1000;
	}

	/**
	 * Returns the cached binding when it is under seven days old and matches both the current
	 * openId and the mobile. Otherwise it asks PushApi.bindAppAccount. On code 0, a new
	 * BindAccountInfo stamped now is cached under the mobile. An empty mobile returns null before
	 * any call, and a blank reply also gives null.
	 */
	public synchronized BindAccountInfo bindAppAccountOpenId(Context context, long appId, String currentAppKey, String mobile) {

		LogUtil2.log(TAG, "getBindAppAccountOpenIdInfo(),appId:" + appId + ",openId:" + "" + ",mobile:" + mobile);

		if(TextUtils.isEmpty(mobile)) {
			LogUtil2.log("TAG", "mobile为空，绑定登录账号失败");
			return null;
		} 
		
		// Stays empty when registration yields no openId. The bind request is still sent with this
		// empty value.
		String currentOpenId = "";
		BindResponse registerResult = getRegisterInfo(context, appId, currentAppKey);
		if (registerResult != null && !TextUtils.isEmpty(registerResult.message)) {
			currentOpenId = registerResult.message;
		} else {
			LogUtil2.log("TAG", "注册信息openId为空，绑定登录账号失败");
		}

		AccountInfoStore accountInfoStore = new AccountInfoStore(context);
		String localBindAccountInfoJson = accountInfoStore.getBindAccountOpenIdInfo(mobile);
		LogUtil2.log(TAG, "getBindAppAccountOpenIdInfo(),本地缓存信息是否为空?" + (localBindAccountInfoJson == null));
		BindAccountInfo bindAccountInfo = null;
		if (!TextUtils.isEmpty(localBindAccountInfoJson)) {
			bindAccountInfo = JsonParser.parseBindAppAccountOpenId(localBindAccountInfoJson);
			LogUtil2.log(TAG, "getBindAppAccountOpenIdInfo(),本地缓存的JSON解析是否为空?" + (bindAccountInfo == null));
			if(bindAccountInfo != null) {
				if (!isBindInfoExpired(bindAccountInfo, System.currentTimeMillis())) {
					// A binding cached under an earlier openId is skipped, so a new registration
					// forces a new bind.
					if(currentOpenId.equals(bindAccountInfo.openId) && mobile.equals(bindAccountInfo.mobile)) {
						return bindAccountInfo;	
					}
				}
			}
		}

		LogUtil2.log(TAG, "getBindAppAccountOpenIdInfo()，本地无缓存信息，或缓存信息已失效");
		PushApi pushApi = new PushApi();
		String bindResultStr = pushApi.bindAppAccount(context, appId, currentOpenId, currentAppKey, mobile);
		LogUtil2.log(TAG, "getBindAppAccountOpenIdInfo()，绑定响应结果bindResultStr:" + bindResultStr);
		if (!TextUtils.isEmpty(bindResultStr)) {
			BaseResponse baseResult = JsonParser.parseBaseResult(bindResultStr);
			if (baseResult != null && baseResult.resultCode == 0) {
				bindAccountInfo = new BindAccountInfo();
				bindAccountInfo.openId = currentOpenId;
				bindAccountInfo.mobile = mobile;
				bindAccountInfo.updateTime = System.currentTimeMillis();
				cacheBindAccountInfo(context, bindAccountInfo);
			} else {
				bindAccountInfo = null;
			}
			// When the server rejects the bind, this returns null.
			return bindAccountInfo;
		} else {
			return null;
		}
	}

	/**
	 * Stores the binding JSON keyed by its mobile. bindAccountInfo must not be null, because its
	 * mobile is read for the key.
	 */
	public static void cacheBindAccountInfo(Context context, BindAccountInfo bindAccountInfo) {
		AccountInfoStore accountInfoStore = new AccountInfoStore(context);
		String bindAccountJson = "";
		try {
			bindAccountJson = JsonParser.buildBindAccountJson(bindAccountInfo);
		} catch (Exception e) {
		}

		accountInfoStore.saveBindAccountOpenIdInfo(bindAccountInfo.mobile, bindAccountJson);
	}

	private AccountManager() {

	}

	/**
	 * Static synchronized, so two first calls cannot create two instances.
	 */
	public static synchronized AccountManager getInstance() {
		if (instance == null) {
			instance = new AccountManager();
		}
		return instance;
	}

	/**
	 * Null info or a non-positive now counts as expired. Otherwise the binding expires after more
	 * than 604,800,000 ms since updateTime. For example, updateTime six days ago gives
	 * 518,400,000, which is not expired.
	 */
	public static boolean isBindInfoExpired(BindAccountInfo bindAccountInfo, long now) {
		if (bindAccountInfo == null || now <= 0) 
		return true;

		long updateTime = bindAccountInfo.updateTime;
		return now - updateTime > 24 * 3600 * 7 * 1000;
	}
}
