/*
 * Stores the gesture pattern string and a failed-attempt counter in the app's private
 * SharedPreferences file, which is named after the package, under the keys "gesture_password" and
 * "gesture_attempt". Saving Base64-encodes the pattern. Loading decodes it unless the stored text
 * contains "row=" or "clmn=", which marks a value written without encoding. Every write goes
 * through commit(), so it runs synchronously.
 */
package com.cyrovio.mailapp.gesturelock;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

/**
 * 封装手势密码存取
 *
 */
public class GesturePasswordStore {

	/**
	 * 保存手势密码
	 */
	public static boolean savePassword(Context context, String pwd) {
		pwd = Base64.encodeToString(pwd.getBytes(), Base64.DEFAULT);
		SharedPreferences.Editor ed = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
		ed.putString("gesture_password", pwd);
		// commit() returns false when the write could not be persisted, and that result is passed
		// to the caller.
		return ed.commit();
	}
	
	/**
	 * 清除手势密码
	 */
	public static boolean clearPassword(Context context) {
		SharedPreferences.Editor ed = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
		ed.remove("gesture_password");
		return ed.commit();
	}
	
	/**
	 * 读取手势密码
	 */
	public static String loadPassword(Context context) {
		String pwd = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getString("gesture_password", "");
		// 兼容旧版本的手势密码，旧版本直接存 toString 的值
		if (!TextUtils.isEmpty(pwd) && !pwd.contains("row=") && !pwd.contains("clmn=")) {
			// Any other non-empty value is taken to be Base64 and decoded back to the pattern
			// string that savePassword received.
			pwd = new String(Base64.decode(pwd.getBytes(), Base64.DEFAULT));
		}
		return pwd;
	}
	
	/**
	 * 增加手势试错次数
	 */
	public static void incrementAttemptCount(Context context){
		SharedPreferences sp = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
		SharedPreferences.Editor ed = sp.edit();
		int count = sp.getInt("gesture_attempt", 0);
		// A missing key reads as 0, so the first call after a reset stores 1.
		ed.putInt("gesture_attempt", count + 1);
		ed.commit();
	}
	
	/**
	 * 重置手势试错次数
	 */
	public static void resetAttemptCount(Context context){
		SharedPreferences.Editor ed = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
		ed.remove("gesture_attempt");
		ed.commit();
	}
	
	/**
	 * 读取手势试错次数
	 */
	public static int getAttemptCount(Context context){
		// Gives 0 when no count is stored, which is also the case right after resetAttemptCount
		// removes the key.
		return  context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).getInt("gesture_attempt", 0);
	}
}
