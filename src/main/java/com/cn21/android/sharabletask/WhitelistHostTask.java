/*
 * Maintains the list of allowed host names fetched from the mail API, refreshing it at most every
 * thirty minutes. isStale compares the clock with a stamp in WHITE_HOST_DATA_INFO and drives
 * shouldExecute. doInBackground checks for a network, stamps the time, fetches the list and stores
 * it as JSON. getWhiteHosts reads that JSON back and falls back to four built-in hosts when
 * nothing usable is stored.
 */
package com.cn21.android.sharabletask;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.WhitelistInfo;
import com.fsck.k9.K9;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.concurrent.Executor;

public class WhitelistHostTask extends ExecutorSharableTask {

	/**
	 * @param executor
	 *            the Executor that will carry out our task.
	 */
	public WhitelistHostTask(Executor executor) {
		super(executor);
	}

	public static boolean isStale(){
		long currentTime = System.currentTimeMillis();
		long lastRequestTime = getLastRequestTime();
		long subTime = currentTime - lastRequestTime;
		// 1800000 ms is thirty minutes. A stamp of 0 (never requested), or one later than the
		// clock, counts as stale.
		if ((subTime >= 1800000L)
				|| (currentTime < lastRequestTime)) {
			return true;
		}
		return false;
	}
	
	public static long getLastRequestTime(){
		SharedPreferences whiteHostInfo = K9.app.getSharedPreferences(
				"WHITE_HOST_DATA_INFO", Context.MODE_PRIVATE);
		long currentTime = 0;
		synchronized (whiteHostInfo) {
			currentTime = whiteHostInfo.getLong(
					"request_whitehost_lastTime", 0);
		}
		return currentTime;
	}

	/**
	 * 获取白名单域名
	 */
	public static ArrayList<String> getWhiteHosts() {
		Gson jsonParser = new Gson();
		SharedPreferences whiteHostInfo = K9.app.getSharedPreferences(
				"WHITE_HOST_DATA_INFO", Context.MODE_PRIVATE);
		String data = "";
		synchronized (whiteHostInfo) {
			data = whiteHostInfo.getString(
					"whitehost", null);
		}
		ArrayList<String> whitehost = null;
		// A missing or empty stored string skips parsing and leaves whitehost null, which selects
		// the defaults below.
		if (!TextUtils.isEmpty(data)) {
			whitehost = jsonParser.fromJson(data,
					new TypeToken<ArrayList<String>>() {
					}.getType());
		}
		// 无缓存时使用默认域名
		if(whitehost==null || whitehost.size()==0){
			whitehost = new ArrayList<String>();
			whitehost.add("hd.mail.example");
			whitehost.add("api.mail.example");
			whitehost.add("webmail29.mail.example");
			whitehost.add("webmail21.mail.example");
		}
		return whitehost;
	}

	@Override
	protected boolean shouldExecute() {
		return isStale();
	}

	@Override
	protected Object doInBackground() {
		// Returning before the stamp means an offline run leaves the list stale, so the next check
		// retries.
		if (CommonUtils.getActiveConnectedNetwork(K9.app) == null) {
			return null;
		}
		// The stamp is written before the request, so a failed fetch still waits thirty minutes.
		saveLastRequestTime(System.currentTimeMillis());
		MailApiClient mailApiClient = MailApiClient.getSimpleInstance(null);
		try {
			WhitelistInfo info = mailApiClient.getWhitelist();
			if(info!=null){
				saveWhiteHosts(info.whitelist);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static void saveLastRequestTime(long time){
		SharedPreferences whiteHostInfo = K9.app.getSharedPreferences(
				"WHITE_HOST_DATA_INFO", Context.MODE_PRIVATE);
		synchronized (whiteHostInfo) {
			Editor editor = whiteHostInfo.edit();
			editor.putLong("request_whitehost_lastTime", time);
			editor.commit();
		}	
	}
	/**
	 * 保存白名单域名
	 */
	public static void saveWhiteHosts(ArrayList<String> whitehost) {
		// Null or empty lists are ignored and the previous stored list is kept. The defaults in
		// getWhiteHosts therefore apply only while no non-empty list has ever been saved.
		if(whitehost==null || whitehost.size()==0){
			return;
		}
		Gson jsonParser = new Gson();
		String dataStr = jsonParser.toJson(whitehost);
		SharedPreferences whiteHostInfo = K9.app.getSharedPreferences(
				"WHITE_HOST_DATA_INFO", Context.MODE_PRIVATE);
		synchronized (whiteHostInfo) {
			Editor editor = whiteHostInfo.edit();
			editor.putString("whitehost", dataStr);
			editor.commit();
		}
	}
}
