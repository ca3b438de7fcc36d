/*
 * Process-wide mutable settings shared by the push utilities; isRegistered reads appId and
 * appSecret, and LogUtil2 reads debugEnabled and logToFileEnabled.
 */
package com.cn21.push.util;

public class PushConstants {
	public static long appId;
	public static String appSecret;
	public static String endpoint;
	public static long pubId;
	public static String packageName;
	public static boolean isHuaWei, isXiaoMi, isVivo, isOppo;
    public static Boolean debugEnabled = false;
    public static Boolean logToFileEnabled = false;
    public static Boolean receiveEnabled = false;
	public static Boolean heartbeatEnabled = false;
	public static Boolean reconnectEnabled = false;
	public static Boolean ackEnabled = false;
}
