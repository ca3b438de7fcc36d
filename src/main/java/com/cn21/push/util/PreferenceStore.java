/*
 * Wraps a named SharedPreferences file opened in multi-process mode, offering string read, write
 * and remove. Writes use commit, so each change is saved before the method returns.
 */
package com.cn21.push.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceStore {
	private Context context = null;
	private SharedPreferences prefs;

	public PreferenceStore(Context context, String preferenceName) {
		this.context = context;
		prefs = context.getSharedPreferences(preferenceName, Context.MODE_MULTI_PROCESS);
	}

	public String getString(String key, String defaultValue) {
		return prefs.getString(key, defaultValue);
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	public void remove(String key) {
		// Removing an absent key does nothing and skips the commit.
		if (prefs.contains(key)) {
			SharedPreferences.Editor editor = prefs.edit();
			editor.remove(key);
			editor.commit();
		}
	}
}
