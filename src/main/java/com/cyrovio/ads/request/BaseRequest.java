package com.cyrovio.ads.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.cyrovio.ads.manage.AdManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * A request to the ad server, run on AdManager's pool. Results go to the handler as a message
 * whose what is the request (or track) type and whose data bundle holds "status" (1 = success)
 * and, on failure, "description". Without a handler results are dropped.
 */
public abstract class BaseRequest implements Runnable {
	protected final Context context;
	private final Handler handler;

	protected BaseRequest(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
	}

	protected int getRequestType() {
		return 0;
	}

	protected int getTrackType() {
		return getRequestType();
	}

	protected void deliver(Bundle data) {
		send(getRequestType(), data);
	}

	protected void sendBundle(Bundle data) {
		send(getTrackType(), data);
	}

	protected void send(int what, Bundle data) {
		if (handler != null) {
			Message msg = handler.obtainMessage(what);
			msg.setData(data);
			handler.sendMessage(msg);
		}
	}

	/** The ad server's address (its test server in AdManager's test mode). */
	protected static String serverUrl() {
		return AdManager.isTestMode() ? "http://10.10.8.25:8755/" : "http://ads.example/";
	}

	protected void onSuccess() {
		Bundle bundle = new Bundle();
		bundle.putInt("status", 1);
		deliver(bundle);
	}

	protected void notifyError(int code, String description) {
		Bundle bundle = new Bundle();
		bundle.putInt("status", code);
		bundle.putString("description", description);
		sendBundle(bundle);
	}

	protected void notifyNoNetwork() {
		notifyError(-2, "network unavailable");
	}

	/** Form body of a request: the app key and the JSON parameters. */
	protected String encodeParams(String json) {
		try {
			String appKey = AdManager.getInstance().getAppKey();
			return "appKey=" + URLEncoder.encode(appKey == null ? "" : appKey, "UTF-8")
					+ "&params=" + URLEncoder.encode(json, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}
}
