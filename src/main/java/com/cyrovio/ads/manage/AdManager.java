/*
 * Holds SDK-wide settings as one lazily created shared instance: app key, secret, SSP id, device
 * details, optional location tracking and a fixed pool of worker threads. `init` keeps a weak
 * reference to the application context and stores the credentials. It falls back to manifest
 * meta-data when either credential is empty, then gathers device and network details and queues a
 * user-data request on the pool. Device details are built once and the user agent is cached in
 * preferences across runs. Log and test switches are static, so they apply whether or not an
 * instance exists. `close` shuts the pool down, stops location updates and clears the instance so
 * the next `getInstance` builds a new one.
 */
package com.cyrovio.ads.manage;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.webkit.WebView;

import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.model.DeviceInfo;
import com.cyrovio.ads.request.GetUserRequest;
import com.cyrovio.ads.util.PrefStore;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class AdManager {

	/**
	 * Manifest meta-data keys that `loadMetaData` reads when `init` receives an empty key or
	 * secret.
	 */
	private final String appKeyMetaName = "com.cyrovio.com.cyrovio.ads.appkey";
	private final String appSecretMetaName = "com.cyrovio.com.cyrovio.ads.appsecret";
	private final String sspIdMetaName = "com.cyrovio.com.cyrovio.ads.sspid";
	
	/**
	 * Thread count of the pool made in the constructor; tasks beyond three running at once wait in
	 * the pool's queue.
	 */
	private final int threadPoolSize = 3;

	private static boolean testMode = false;
	private static boolean logMode = false;
	private static boolean logWriteEnable = false;
	private String appKey;
	private String appSecret;
	/**
	 * Replaced by `init` (the three-argument form passes 2) and by `loadMetaData`, where
	 * `Bundle.getInt` yields 0 if the key is absent from meta-data.
	 */
	protected int sspId = 2;
	private static AdManager instance = null;
	private DeviceInfo deviceConfig = null;
	private LocationManager locationManager = null;
	private boolean locationMode = false;
	private LocationUpdateListener locationListener = null;
	/**
	 * Weak, so the shared instance does not keep the context reachable;
	 * `getCurrentApplicationContext` returns null before `init` or after collection.
	 */
	private WeakReference<Context> currentContext;
	private boolean adEventHandledByAccessParty = false;
	private ExecutorService executor = null;

	/**
	 * Registered by `startLocationUpdates`; each fix is written into `deviceConfig` as decimal
	 * strings and ignored while `deviceConfig` is still null.
	 */
	private class LocationUpdateListener implements LocationListener {
		@Override
		public void onLocationChanged(Location location) {
			if (deviceConfig != null) {
				deviceConfig.setLatitude(location.getLatitude() + "");
				deviceConfig.setLongitude(location.getLongitude() + "");
				LogUtil.log("纬度：" + deviceConfig.getLatitude() + "," + "经度：" + deviceConfig.getLongitude());
			}
		}

		@Override
		public void onProviderDisabled(String provider) {
			// Do nothing
		}

		@Override
		public void onProviderEnabled(String provider) {
			LogUtil.log("onProviderEnabled:" + provider);
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
			LogUtil.log("onStatusChanged," + "provider:" + provider + ",status:" + status);
		}
	}

	/**
	 * @noinspection ConstantConditions
	 */
	private AdManager() {
		executor = Executors.newFixedThreadPool(threadPoolSize);
	}

	/**
	 * Overwrites key, secret and SSP id from the manifest; a missing key there yields null strings
	 * and SSP id 0, and any failure is only logged, leaving the values `init` set.
	 */
	private void loadMetaData(Context context) {
		try {
			ApplicationInfo appInfo;
			appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
			if (appInfo != null && appInfo.metaData != null) {
				appKey = appInfo.metaData.getString(appKeyMetaName);
				appSecret = appInfo.metaData.getString(appSecretMetaName);
				sspId = appInfo.metaData.getInt(sspIdMetaName);
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.log("读取应用key和密钥失败:" + e.getMessage());
		} catch (Exception e) {
			LogUtil.log("读取应用key和密钥失败:" + e.getMessage());
		}
	}

	/**
	 * Runs only while `deviceConfig` is null, so later calls do nothing. The user agent is taken
	 * from preferences, else a WebView, else the `http.agent` property, else `buildUserAgent`. A
	 * cached value returns early because it was already escaped before being stored.
	 */
	private void initDeviceConfig(Context context) {
		if (deviceConfig == null) {
			deviceConfig = new DeviceInfo(context.getApplicationContext());
			PrefStore prefStore = new PrefStore(context);
			String userAgent = prefStore.getString("user_agent");
			if (!TextUtils.isEmpty(userAgent)) {
				deviceConfig.setUserAgent(userAgent);
				return;
			}

			try {
				WebView webview = new WebView(context);
				userAgent = webview.getSettings().getUserAgentString();
			} catch (Error e) {
				LogUtil.log(e.getMessage(), e);
				userAgent = System.getProperty("http.agent");
			} catch (Exception e) {
				LogUtil.log(e.getMessage(), e);
				userAgent = System.getProperty("http.agent");
			}

			if (TextUtils.isEmpty(userAgent)) {
				userAgent = buildUserAgent();

			}
			if (!TextUtils.isEmpty(userAgent)) {
				StringBuilder sb = new StringBuilder();
				int len = userAgent.length();
				for (int i = 0; i < len; ++i) {
					char c = userAgent.charAt(i);
					if (c <= 0x1f || c >= 0x7f) {
						sb.append(String.format("\\u%04x", (int) c)); // Unicode
						// string
					} else {
						sb.append(c);
					}
				}
				userAgent = sb.toString();
				prefStore.putString("user_agent", userAgent);
			}
			// May still be empty or null when every source failed.
			deviceConfig.setUserAgent(userAgent);
		}
	}

	/**
	 * First seeds the coordinates from the last known fix, trying GPS, then network, then passive,
	 * stopping at the first non-null one. It then subscribes to the best enabled coarse, no-cost
	 * provider. Exceptions, such as missing permission, are only logged.
	 */
	private void startLocationUpdates(Context context) {
		if (context == null) {
			return;
		}
		try {
			if (locationManager == null)
				locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			if (locationManager == null)
				return;
			Location location = null;
			if (locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER))
				location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (location == null && locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))
				location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			if (location == null && locationManager.isProviderEnabled(LocationManager.PASSIVE_PROVIDER))
				location = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
			if (location != null && deviceConfig != null) {
				deviceConfig.setLatitude(location.getLatitude() + "");
				deviceConfig.setLongitude(location.getLongitude() + "");
				LogUtil.log("纬度：" + deviceConfig.getLatitude() + "," + "经度：" + deviceConfig.getLongitude());
			}
			Criteria criteria = new Criteria();
			criteria.setCostAllowed(false);
			criteria.setAccuracy(Criteria.ACCURACY_COARSE);
			// `true` restricts the choice to enabled providers; null means none qualifies and no
			// updates are requested.
			String provider = locationManager.getBestProvider(criteria, true);
			if (provider != null) {
				LogUtil.log("begin request location update, provider:" + provider);
				locationListener = new LocationUpdateListener();
				// 10*60*1000 = 600000 ms, so updates come at most every ten minutes and only after
				// 500 metres of movement.
				locationManager.requestLocationUpdates(provider, 10 * 60 * 1000, 500, locationListener);
			}
		} catch (Exception ex) {
			LogUtil.log("开启定位功能失败：" + ex.getMessage());
		}
	}

	/**
	 * The unsynchronized check is a fast path; `createInstance` checks again under a lock.
	 */
	public static AdManager getInstance() {
		if (instance == null) {
			createInstance();
		}
		return instance;
	}

	public static boolean getLogMode() {
		return logMode;
	}

	public static boolean getLogWriteEnable() {
		return logWriteEnable;
	}

	public static boolean isTestMode() {
		return testMode;
	}

	public static void setLogMode(boolean set) {
		logMode = set;
	}

	public static void setLogWriteEnable(boolean enable) {
		logWriteEnable = enable;
	}

	public static void setTestMode(boolean testMode) {
		AdManager.testMode = testMode;
	}

	/**
	 * `shutdown` lets queued tasks finish but the pool takes no new ones; clearing `instance`
	 * makes the next `getInstance` return a fresh manager.
	 */
	public void close() {
		if (executor != null) {
			executor.shutdown();
		}
		stopLocationUpdates();
		instance = null;
	}

	/**
	 * Builds device details first so `deviceConfig` is non-null for `loadNetworkInfo`. Below API
	 * 23 permissions are granted at install, so only 23 and later need the runtime check.
	 */
	public void enablePhoneMode(Context context) {
		initDeviceConfig(context);
		try {
			if (Build.VERSION.SDK_INT < 23 || context.checkSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_GRANTED) {
				deviceConfig.loadNetworkInfo(context);
			}
		} catch (Exception e) {
			LogUtil.log(e.getMessage(), e);
		}
	}

	public String getAppKey() {
		return appKey;
	}

	public String getAppSecret() {
		return appSecret;
	}

	/**
	 * Null until device details were built by `init`, `enablePhoneMode` or `setLocationMode`.
	 */
	public String getConfigParamString() {
		return (deviceConfig != null) ? (deviceConfig.toQueryString()) : null;
	}

	public Context getCurrentApplicationContext() {
		return currentContext != null ? currentContext.get() : null;
	}

	public DeviceInfo getDeviceConfig() {
		return deviceConfig;
	}

	public boolean getLocationMode() {
		return locationMode;
	}

	public int getSSPId() {
		return sspId;
	}

	public void init(Context ctx, String appid, String appsecret) {
		init(ctx, appid, appsecret, 2);
	}

	public boolean isAdEventHandleByAccessParty() {
		return adEventHandledByAccessParty;
	}

	public void setAdEventHandledByAccessParty(boolean handle) {
		adEventHandledByAccessParty = handle;
	}

	/**
	 * 设置定位模式
	 */
	public void setLocationMode(Context context, boolean enable) {
		initDeviceConfig(context);
		locationMode = enable;
		try {
			if (Build.VERSION.SDK_INT < 23 || context.checkSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_GRANTED) {
				if (enable) {
					startLocationUpdates(context);
				} else {
					stopLocationUpdates();
				}
			}
		} catch (Exception e) {
			LogUtil.log(e.getMessage(), e);
		}
	}

	/**
	 * Synchronized so concurrent first calls create a single instance.
	 */
	private static synchronized void createInstance() {
		if (instance == null) {
			instance = new AdManager();
		}
	}

	/**
	 * Stores the arguments before the meta-data fallback, which replaces key, secret and SSP id
	 * together when either credential is empty. Device details must exist before the user-data
	 * request is queued.
	 */
	public void init(Context ctx, String appid, String appsecret, int userType) {
		currentContext = new WeakReference<Context>(ctx.getApplicationContext());
		appKey = appid;
		appSecret = appsecret;
		sspId = userType;
		if (TextUtils.isEmpty(appKey) || TextUtils.isEmpty(appSecret)) {
			loadMetaData(ctx);
		}
		enablePhoneMode(ctx);
		initUserData(ctx);
	}

	/**
	 * The request runs on the pool rather than on the calling thread.
	 */
	private void initUserData(Context ctx) {
		LogUtil.log("移动端获取初始化用户数据");
		GetUserRequest request = new GetUserRequest(ctx, null);
		postTask(request);
	}

	/**
	 * Fixed format, e.g. "AdSDK/2.0.0 (Linux; Android <release>; <manufacturer> Build/<id>)" after
	 * "v2.0.0" loses its 'v'; any exception leaves an empty string.
	 */
	private String buildUserAgent() {
		String userAgent = "";
		try {
			String MANUFACTURER = Build.MANUFACTURER;
			String VERSION_RELEASE = Build.VERSION.RELEASE;
			String BUILD_ID = Build.ID;
			userAgent = String.format("%s/%s (Linux; Android %s; %s Build/%s)", "AdSDK", "v2.0.0".replace("v", "").replace("V", ""), VERSION_RELEASE,
					MANUFACTURER, BUILD_ID);
		} catch (Exception ignored) {
		}
		return userAgent;
	}

	void postTask(final Runnable runnable) {
		postTaskDelayed(runnable, 0);
	}

	/**
	 * Null runnables are ignored, and a task is only handed to the pool when one exists.
	 */
	void postTaskDelayed(final Runnable runnable, long ms) {
		if (runnable != null) {
			if (executor != null)
				executor.execute(runnable);
		}
	}

	/**
	 * Clearing the listener makes a repeated call a no-op; the location manager is kept for a
	 * later restart.
	 */
	private void stopLocationUpdates() {
		try {
			if (locationManager != null && locationListener != null) {
				locationManager.removeUpdates(locationListener);
				locationListener = null;
			}
		} catch (Exception e) {
			LogUtil.log("取消定位功能失败：" + e.getMessage());
		}
	}
}
