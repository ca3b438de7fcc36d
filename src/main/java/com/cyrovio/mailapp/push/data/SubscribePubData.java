/*
 * Holds a subscribe reply: an openId plus an error code and message.
 */
package com.cyrovio.mailapp.push.data;

public class SubscribePubData {
	public String openId;
	public int errorCode;
	public String errorMsg;
}
