package com.cyrovio.ads.util;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The ad SDK's own preferences (user agent, user id, cached ad spaces and their expiry).
 */
public class PrefStore {
	private final SharedPreferences prefs;

	public PrefStore(Context context) {
		prefs = context.getApplicationContext().getSharedPreferences("cyrovio_ads", Context.MODE_PRIVATE);
	}

	/** The stored value as text, whatever its type; null when absent. */
	public String getString(String key) {
		Object value = prefs.getAll().get(key);
		return value == null ? null : String.valueOf(value);
	}

	public void putString(String key, String value) {
		prefs.edit().putString(key, value).apply();
	}

	/** Stores ints and longs with their type, anything else as text. */
	public void put(String key, Object value) {
		SharedPreferences.Editor editor = prefs.edit();
		if (value instanceof Integer)
			editor.putInt(key, (Integer) value);
		else if (value instanceof Long)
			editor.putLong(key, (Long) value);
		else
			editor.putString(key, value == null ? null : String.valueOf(value));
		editor.apply();
	}
}
