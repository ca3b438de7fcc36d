/*
 * Lets page JavaScript read and write string values in the app's shared preferences, under keys
 * the page chooses. getStorage and setStorage each parse a JSONObject body and reply through
 * JSSDKManager under the "Storage" namespace. A missing key or value field ends in doFail.
 */
package com.cyrovio.mailapp.jssdkapi;

import android.content.Context;
import android.util.Log;
import android.webkit.JavascriptInterface;

import com.cn21.okjsbridge.CompletionHandler;
import com.fsck.k9.Preferences;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StorageAPI {

	private static final String TAG = "StorageAPI";
	
	public final String NAME_SPACE = "Storage";
	
	private Context mContext;
	
	/**
	 * Registers the two method names with JSSDKManager's shared list, but only when that list
	 * exists.
	 */
	public StorageAPI(Context context) {
		mContext = context;
		List<String> mJsSdkRegisterApiList = JSSDKManager.mJsSdkRegisterApiList;
		if (mJsSdkRegisterApiList != null) {
			mJsSdkRegisterApiList.add("setStorage");
			mJsSdkRegisterApiList.add("getStorage");
		}
	}
	
	@JavascriptInterface
	public void getStorage(Object msg, CompletionHandler<String> handler) {
		// The cast sits outside the try, so a body that is not a JSONObject throws instead of
		// reaching doFail.
		JSONObject jsonMsg = (JSONObject) msg;
		try {
			String key = jsonMsg.getString("key");
			// A key never stored reads as an empty string, so the page cannot tell it apart from a
			// stored empty value.
			String value = Preferences.getPreferences(mContext).getPreferences().getString(key, "");
			Log.d(TAG, "getStorage()，key=" + key);
			
			JSONObject response = new JSONObject();
			response.put("value", value);
			
			JSSDKManager.doSuccess(NAME_SPACE, "getStorage", response, handler);
		} catch (JSONException e) {
			e.printStackTrace();
			JSSDKManager.doFail(NAME_SPACE, "getStorage", handler);
		}
	}
	
	@JavascriptInterface
	public void setStorage(Object msg, CompletionHandler<String> handler) {
		JSONObject jsonMsg = (JSONObject) msg;
		try {
			String key = jsonMsg.getString("key");
			String value = jsonMsg.getString("value");
			
			// commit writes synchronously, so the value is saved before success is reported.
			Preferences.getPreferences(mContext).getPreferences().edit().putString(key, value).commit();
			
			Log.d(TAG, "setStorage()，key=" + key + "，value=" + value);
			
			JSSDKManager.doSuccess(NAME_SPACE, "setStorage", null, handler);
		} catch (JSONException e) {
			e.printStackTrace();
			JSSDKManager.doFail(NAME_SPACE, "setStorage", handler);
		}
	}
}
