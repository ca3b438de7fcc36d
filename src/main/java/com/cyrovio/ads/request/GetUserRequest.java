/*
 * Fetches the user profile for this device from the ad server. A JSON body of device identifiers
 * is built, passed through encodeParams and posted, and the reply is parsed into a Creative whose
 * fields carry the profile values. run reports its outcome through the BaseRequest callbacks,
 * while getUserInfo2 is a blocking variant that returns the Creative or null. On success both
 * paths store the user id in PrefStore under "userId" and set UserSession.currentUser, which
 * ShowAdRequest reads when it builds its own request.
 */
package com.cyrovio.ads.request;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.cyrovio.ads.model.Creative;
import com.cyrovio.ads.model.params.TrackingEvent;
import com.cyrovio.ads.model.response.SplashAd;
import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.manage.AdManager;
import com.cyrovio.ads.util.DeviceUtil;
import com.cyrovio.ads.util.PrefStore;
import com.cyrovio.ads.util.UserSession;

import org.json.JSONObject;

/**
 * 初始化用户信息
 */
public class GetUserRequest extends BaseRequest {
	/**
	 * Static, so one lock is shared by every instance: only one run() at a time does the network
	 * check, parameter build and post. Parsing happens after the lock is released.
	 */
	private static final Object LOCK = new Object();

	private PrefStore prefs;

	public GetUserRequest(Context context, Handler handler) {
		super(context, handler);
		this.prefs = new PrefStore(context);
	}

	/**
	 * Each identifier is added only when non-empty, so a missing value leaves its key out instead
	 * of sending an empty string. Any exception returns null, and both callers treat that as empty
	 * parameters and stop before posting.
	 */
	private String buildParams() {
		try {
			TrackingEvent params = new TrackingEvent();

			JSONObject jasonobj = new JSONObject();
			params.eventType = 1;
			// imei imsi androidid ip mac
			String mainIdType = "1";
			jasonobj.put("mainIdType", mainIdType);

			String value = DeviceUtil.getImei(context);
			if (!TextUtils.isEmpty(value)) {
				params.adId = value;
				jasonobj.put("imei", value);
			}
			value = DeviceUtil.getAndroidId(context);
			if (!TextUtils.isEmpty(value)) {
				params.timestamp = value;
				jasonobj.put("androidId", value);
			}
			value = DeviceUtil.getImsi(context);
			if (!TextUtils.isEmpty(value)) {
				params.slotId = value;
				jasonobj.put("imsi", value);
			}
			// The array may be null. Index 0 is sent as "ip" and index 1 as "mac".
			String[] ips = DeviceUtil.getIpAndMac(context);

			if (ips != null) {
				value = ips[0];
				if (!TextUtils.isEmpty(value)) {
					params.extra = value;
					jasonobj.put("ip", value);
				}
				value = ips[1];
				if (!TextUtils.isEmpty(value)) {
					params.clientIp = value;
					jasonobj.put("mac", value);
				}
			}

			String paramStr = jasonobj.toString();
			LogUtil.log("获取初始化用户数据接口的请求参数:" + paramStr);
			return encodeParams(paramStr);

		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	protected String getUrl() {
		String baseUrl = AdManager.isTestMode() ? "http://10.10.8.25:8755/" : "http://ads.example/";
		return baseUrl + "fixed/app/getUser.do";
	}

	@Override
	protected int getRequestType() {
		return 0;
	}

	/**
	 * Blocking variant that takes no lock. It returns null for no network, empty parameters, an
	 * unparsable reply, a ret other than 1, a missing userInfo, or any exception. Of these, only
	 * the unparsable-reply case calls notifyError; the others fail silently.
	 */
	public Creative getUserInfo2() {
		try {

			if (!DeviceUtil.isNetworkConnected(context)) {
				LogUtil.log("YidaAdGetUserRequest--getUserInfo()，无网络，不执行获取用户信息的请求");
				return null;
			}

			String url = getUrl();
			LogUtil.log("YidaAdGetUserRequest--getUserInfo()--url:" + url);

			String paramStr = buildParams();
			if (TextUtils.isEmpty(paramStr)) {
				LogUtil.log("YidaAdGetUserRequest--getUserInfo()，参数为空，不执行获取用户信息的请求");
				return null;
			}
			LogUtil.log("YidaAdGetUserRequest--getUserInfo()--paramStr:" + paramStr);

			String result = HttpClient2.post(url, paramStr, null);
			LogUtil.log("YidaAdGetUserRequest--getUserInfo()--result:" + result);

			SplashAd ad = parseUserResponse(result);
			if (ad == null) {
				notifyError(-1, "其他错误");
				return null;
			}

			// Success needs both ret 1 and a userInfo object. The user id is carried in
			// Creative.title.
			if (1 == ad.ret && ad.creative != null) {
				new PrefStore(context).put("userId", ad.creative.title);
				UserSession.currentUser = ad.creative;
				return ad.creative;
			} else {
				return null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;

	}

	@Override
	public void run() {
		// Declared outside the synchronized block so the response is still in scope after the lock
		// is released.
		String result;
		synchronized (LOCK) {

			if (!DeviceUtil.isNetworkConnected(context)) {
				notifyNoNetwork();
				return;
			}

			String url = getUrl();
			LogUtil.log("YidaAdGetUserRequest--url:" + url);

			String paramStr = buildParams();
			if (TextUtils.isEmpty(paramStr)) {
				notifyError(-1, "获取初始化用户数据接口的请求参数为空或不正确");
				return;
			}
			LogUtil.log("YidaAdGetUserRequest--paramStr:" + paramStr);

			result = HttpClient2.post(url, paramStr, null);
			LogUtil.log("YidaAdGetUserRequest--result:" + result);

			// Only null is caught here. An empty string goes on to parseUserResponse, which
			// returns null, and that is reported as the same "其他错误".
			if (result == null) {
				notifyError(-1, "其他错误");
				return;
			}
		}

		// Parsing and the result callbacks run outside the lock, so another instance can start its
		// post meanwhile.
		try {
			SplashAd ad = parseUserResponse(result);
			if (ad == null) {
				notifyError(-1, "其他错误");
				return;
			}

			// onSuccess is called before the user id is persisted and UserSession.currentUser is
			// set.
			if (1 == ad.ret && ad.creative != null) {
				onSuccess();
				new PrefStore(context).put("userId", ad.creative.title);
				UserSession.currentUser = ad.creative;
			} else {
				// This branch also covers ret 1 without userInfo. For example,
				// {"ret":1,"msg":"ok"} yields notifyError(1, "ok").
				notifyError(ad.ret, ad.msg);
			}

		} catch (Exception e) {
			notifyError(-1, e.getMessage());
		}
	}

	/**
	 * Returns null for empty or non-JSON input. A missing "ret" reads as 0 through optInt, so it
	 * is treated as a failure. Only for ret 1 is userInfo mapped: userId goes to title, ageLevel
	 * to duration, gender to width, clientType to height, location to mime and hobby to md5.
	 * ShowAdRequest reads these same fields back.
	 */
	private SplashAd parseUserResponse(String result) {
		if (TextUtils.isEmpty(result)) {
			return null;
		}
		try {
			SplashAd ad;
			JSONObject json = new JSONObject(result);
			{
				ad = new SplashAd();
				ad.ret = json.optInt("ret");
				ad.msg = json.optString("msg");
			}
			if (1 != ad.ret) {
				return ad;
			}
			json = json.optJSONObject("userInfo");
			if (json != null) {
				ad.creative = new Creative();
				ad.creative.title = json.optString("userId");
				ad.creative.duration = json.optInt("ageLevel");
				ad.creative.width = json.optInt("gender");
				ad.creative.height = json.optInt("clientType");
				ad.creative.mime = json.optString("location");
				ad.creative.md5 = json.optString("hobby");
			}

			return ad;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
