/*
 * Requests an ad for one position and delivers the parsed FeedAd. The JSON body combines
 * positionId, sspId, the profile that GetUserRequest stored in UserSession.currentUser, device and
 * network details, and app details. It is encoded, then posted under a class-wide lock.
 * handleResponse parses the reply, records an expiry time per position, caches the raw JSON when
 * status is 9, and delivers the result in a Bundle. setPosition, and setDeviceType if needed, must
 * be called before run.
 */
package com.cyrovio.ads.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.cyrovio.ads.model.AdContent;
import com.cyrovio.ads.model.AdInfo;
import com.cyrovio.ads.model.Area;
import com.cyrovio.ads.model.Creative;
import com.cyrovio.ads.model.Dimension;
import com.cyrovio.ads.model.DeviceInfo;
import com.cyrovio.ads.model.ImageInfo;
import com.cyrovio.ads.model.ThumbInfo;
import com.cyrovio.ads.model.response.FeedAd;
import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.manage.AdManager;
import com.cyrovio.ads.util.DeviceUtil;
import com.cyrovio.ads.util.NetworkUtil;
import com.cyrovio.ads.util.PrefStore;
import com.cyrovio.ads.util.UserSession;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShowAdRequest extends BaseRequest {
	/**
	 * Preference key bases. prefKey appends the position id, so each position keeps its own cached
	 * entries.
	 */
	private final String adSpaceKey = "pref_adspace";

	private final String expireKey = "pref_self_enter_expire";

	private final String typeKey = "pref_type";

	/**
	 * Static, so run() is serialized across all instances, including the parsing and callbacks in
	 * handleResponse.
	 */
	private static final Object LOCK = new Object();

	private int adHeight;

	private int adWidth;

	private String encodedParam;

	private String positionId;

	private PrefStore prefs;

	/**
	 * Replaced by the type passed to setPosition. Only the value 9 changes behavior, in
	 * saveToCache and in the 9999 error code.
	 */
	private int status = 6;

	/**
	 * Sent as "devicetype". It stays 0 unless setDeviceType is called.
	 */
	private int deviceType;

	public ShowAdRequest(Context context, Handler handler) {
		super(context, handler);
		this.prefs = new PrefStore(context);
	}

	/**
	 * The "user" object is included only when UserSession.currentUser is set, so before
	 * GetUserRequest succeeds the request goes out without it. Any exception, including a null
	 * device config from AdManager, is logged and returns null.
	 */
	private String buildParams() {
		try {
			JSONObject jsonObj = new JSONObject();
			AdManager adsManager = AdManager.getInstance();

			jsonObj.put("positionId", positionId);
			jsonObj.put("sspId", adsManager.getSSPId());

			// Reads the profile from the same Creative fields that GetUserRequest's parser filled.
			Creative userInfo = UserSession.currentUser;
			if (userInfo != null) {
				JSONObject json = new JSONObject();
				jsonObj.put("user", json);
				json.put("userId", userInfo.title);
				json.put("ageLevel", userInfo.duration);
				json.put("gender", userInfo.width);
				json.put("clientType", userInfo.height);
				json.put("location", userInfo.mime);
				json.put("hobby", userInfo.md5);
			}

			JSONObject deviceJO = new JSONObject();
			jsonObj.put("device", deviceJO);
			DeviceInfo mDeviceInfo = adsManager.getDeviceConfig();
			String value = mDeviceInfo.getUserAgent();
			deviceJO.put("ua", value);

			String[] ips = DeviceUtil.getIpAndMac(context);
			if (ips != null) {
				value = ips[0];
				if (!TextUtils.isEmpty(value)) {
					deviceJO.put("ip", value);
				}
				value = ips[1];
				if (!TextUtils.isEmpty(value)) {
					deviceJO.put("mac", value);
				}
			}

			value = DeviceUtil.getImei(context);
			if (!TextUtils.isEmpty(value)) {
				deviceJO.put("imei", value);
			}

			value = mDeviceInfo.getLatitude();
			String lng = mDeviceInfo.getLongitude();
			// geo is sent only when both coordinates are present. For example, "31.2" and "121.5"
			// become "31.2,121.5".
			if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(lng)) {
				deviceJO.put("geo", String.format("%s,%s", value, lng));
			}
			value = DeviceUtil.getAndroidId(context);
			if (!TextUtils.isEmpty(value)) {
				deviceJO.put("androidId", value);
			}
			value = DeviceUtil.getImsi(context);
			if (!TextUtils.isEmpty(value)) {
				deviceJO.put("imsi", value);
			}
			value = DeviceUtil.getSimOperatorName(context);
			if (!TextUtils.isEmpty(value)) {
				deviceJO.put("carrier", value);
			}
			value = DeviceUtil.getManufacturer();
			if (!TextUtils.isEmpty(value)) {
				deviceJO.put("make", value);
			}

			value = DeviceUtil.getModel();
			if (!TextUtils.isEmpty(value)) {
				deviceJO.put("model", value);
			}

			deviceJO.put("os", "Android");
			value = DeviceUtil.getOsVersion();
			if (!TextUtils.isEmpty(value)) {
				// A version of "9" is sent as "Android 9".
				deviceJO.put("osv", String.format("Android %s", value));
			}

			value = DeviceUtil.getBuildDisplay();
			if (!TextUtils.isEmpty(value)) {
				deviceJO.put("hwv", value);
			}

			deviceJO.put("w", mDeviceInfo.getWidth());
			deviceJO.put("h", mDeviceInfo.getHeight());

			deviceJO.put("connectiontype", NetworkUtil.getConnectionType(context));

			deviceJO.put("devicetype", deviceType);

			AdInfo adInfo = new AdInfo();
			JSONObject appJO = new JSONObject();
			// The app object carries key, name, ver and bundle.
			jsonObj.put("app", appJO);
			adInfo.name = adsManager.getAppKey();
			appJO.put("key", adsManager.getAppKey());

			adInfo.url = DeviceUtil.getAppName(context);
			appJO.put("name", DeviceUtil.getAppName(context));

			adInfo.imageUrl = DeviceUtil.getVersionName(context);

			appJO.put("ver", DeviceUtil.getVersionName(context));

			adInfo.description = DeviceUtil.getPackageName(context);

			appJO.put("bundle", DeviceUtil.getPackageName(context));

			String paramStr = jsonObj.toString();
			LogUtil.log("获取广告展示接口的请求参数:" + paramStr);
			return encodeParams(paramStr);

		} catch (Exception e) {
			LogUtil.log("获取广告展示接口的请求参数失败:" + e.getMessage());
		}
		return null;
	}

	@Override
	protected int getRequestType() {
		return 11;
	}

	protected String getUrl() {
		String baseUrl = AdManager.isTestMode() ? "http://10.10.8.25:8755/" : "http://ads.example/";
		return baseUrl + "fixed/app/adShow.do";
	}

	/**
	 * A null argument becomes notifyError(-1, "广告数据为空"). Otherwise status 1 and the object go out
	 * under "data".
	 */
	private void notifyAd(Serializable arg) {
		if (arg == null) {
			notifyError(-1, "广告数据为空");
		} else {
			Bundle b = new Bundle();
			b.putInt("status", 1);
			b.putSerializable("data", arg);
			deliver(b);
		}
	}

	/**
	 * Returns null for empty or non-JSON input. For ret values other than 1 it stops after ret,
	 * msg and bidId. Otherwise position, creative with its image, and strategy are mapped into
	 * FeedAd fields; for example, strategy.cacheExpire lands in area.height. An eventTracks
	 * element that is not an object makes getJSONObject throw, which discards the whole result.
	 */
	private FeedAd parseAdResponse(String result) {
		if (TextUtils.isEmpty(result)) {
			return null;
		}
		try {
			FeedAd ad;
			JSONObject json = new JSONObject(result);
			{
				ad = new FeedAd();
				ad.ret = json.optInt("ret");
				ad.msg = json.optString("msg");
				ad.title = json.optString("bidId");
			}
			if (1 != ad.ret) {
				return ad;
			}

			JSONObject positionJson = json.optJSONObject("position");
			if (positionJson != null) {
				ad.thumbnail = new ThumbInfo();
				ad.thumbnail.url = positionJson.optString("positionId");
				ad.thumbnail.width = positionJson.optInt("terminalType");
				ad.thumbnail.height = positionJson.optInt("type");
			}

			JSONObject creativeJson = json.optJSONObject("creative");
			if (creativeJson != null) {
				ad.content = new AdContent();
				ad.content.title = creativeJson.optString("creativeId");
				ad.content.type = creativeJson.optInt("interactionType");
				ad.content.url = creativeJson.optString("target");
				ad.content.duration = creativeJson.optInt("patternType");
				JSONObject imageJson = creativeJson.optJSONObject("image");
				if (imageJson != null) {
					ad.content.video = new ImageInfo();
					ad.content.video.url = imageJson.optString("url");
					ad.content.video.width = imageJson.optInt("width");
					ad.content.video.height = imageJson.optInt("height");
				}
			}

			JSONObject strategyJson = json.optJSONObject("strategy");
			if (strategyJson != null) {
				ad.area = new Area();
				ad.area.label = strategyJson.optString("strategyId");
				ad.area.x = strategyJson.optInt("showAdLogo");
				ad.area.y = strategyJson.optInt("showCloseLogo");
				ad.area.width = strategyJson.optInt("duration");
				ad.area.height = strategyJson.optInt("cacheExpire");
			}

			JSONArray jsonArray = json.optJSONArray("eventTracks");
			if (jsonArray != null) {
				ad.dimensions = new ArrayList<Dimension>();
				for (int index = 0; index < jsonArray.length(); index++) {
					JSONObject trackJson = jsonArray.getJSONObject(index);
					if (trackJson != null) {
						Dimension dimension = new Dimension();
						ad.dimensions.add(dimension);
						dimension.width = trackJson.optInt("event");
						dimension.height = trackJson.optInt("notifyMethod");
						dimension.format = trackJson.optString("notifyUrl");
					}
				}
			}

			return ad;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * For positionId "123", "pref_type" becomes "pref_type_123". A null positionId gives the
	 * suffix "_null".
	 */
	private String prefKey(String key) {
		return key + "_" + positionId;
	}

	/**
	 * Only when status is 9 are the raw JSON and the status stored under the position's keys. A
	 * failure here is logged and does not stop delivery.
	 */
	private void saveToCache(String result) {
		try {
			if (status == 9) {
				LogUtil.log("广告信息保存到缓存");
				prefs.put(prefKey(adSpaceKey), result);
				prefs.put(prefKey(typeKey), status);
			}
		} catch (Exception e) {
			LogUtil.log("保存广告信息失败:" + e.getMessage());
		}
	}

	public void setAdSize(int width, int height) {
		this.adWidth = width;
		this.adHeight = height;
	}

	public void setDeviceType(int deviceType) {
		this.deviceType = deviceType;
	}

	/**
	 * Stores the value URL-encoded as UTF-8. A null argument leaves the previous value unchanged.
	 */
	public void setEncodedParam(String encodedParam) {
		if (encodedParam == null) {
			return;
		}

		try {
			this.encodedParam = URLEncoder.encode(encodedParam, "UTF-8");
		} catch (UnsupportedEncodingException e) {
		}
	}

	public void setPosition(String positionId, int type) {
		this.positionId = positionId;
		this.status = type;
	}

	/**
	 * @param isFromWeb 是否从网络获取数据
	 */
	private void handleResponse(String result, boolean isFromWeb) {
		try {
			LogUtil.log("解析网络广告数据包 isFromWeb " + isFromWeb + "返回结果：" + result);

			// Empty input reports -1, or 9999 when status is 9 and the data is not from the
			// network.
			if (TextUtils.isEmpty(result)) {
				int tempVarStatus = -1;
				if (status == 9 && !isFromWeb) {
					tempVarStatus = 9999;
				}

				notifyError(tempVarStatus, " json is empty ");
				LogUtil.log("content request json is empty status "
						+ tempVarStatus);
				return;
			}

			FeedAd ad = parseAdResponse(result);
			if (ad == null) {
				notifyError(-1, "其他错误");
				return;
			}

			if (1 != ad.ret) {
				notifyError(ad.ret, ad.msg);
				return;
			}

			// The expiry time is cacheExpire added to the current time in milliseconds, stored
			// only for fresh network data. For example, a cacheExpire of 60000 at time T stores
			// T+60000.
			if (ad.area != null) {
				if (isFromWeb) {
					prefs.put(prefKey(expireKey), ad.area.height
							+ System.currentTimeMillis());
				}
			}

			// Runs after the expiry is written and before delivery, so the cached entry exists by
			// the time the listener gets the ad.
			saveToCache(result);

			notifyAd(ad);
		} catch (Exception e) {
			LogUtil.log("handle ad content error:" + e.getMessage() + result);
			int error = -1;
			// Uses the same 9999 rule as the empty-result case.
			if (status == 9 && !isFromWeb) {
				error = 9999;
			}
			notifyError(error, e.getMessage());
		}
	}

	@Override
	public void run() {
		synchronized (LOCK) {
			try {
				if (!DeviceUtil.isNetworkConnected(context)) {
					notifyNoNetwork();
					return;
				}

				String url = getUrl();
				LogUtil.log("YidaAdShowRequest--url:" + url);

				String paramStr = buildParams();
				if (TextUtils.isEmpty(paramStr)) {
					notifyError(-1, "获取初始化用户数据接口的请求参数为空或不正确");
					return;
				}

				LogUtil.log("YidaAdShowRequest--paramStr:" + paramStr);

				String result = HttpClient2.post(url, paramStr, null);
				LogUtil.log("YidaAdShowRequest--result:" + result);

				// run always passes true, so the 9999 codes apply only when another caller passes
				// false.
				handleResponse(result, true);
			} catch (Exception e) {
				e.printStackTrace();
				notifyError(-1, "获取初始化用户数据接口发生异常");
			}
		}
	}
}
