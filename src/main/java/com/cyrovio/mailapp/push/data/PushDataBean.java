/*
 * Holds one push message: type, raw data, display texts, url, extra, app action and a long pubId.
 */
package com.cyrovio.mailapp.push.data;

public class PushDataBean {
	public String msgType;
	public String data;
	public String title;
	public String content;
	public String summary;
	public int dispatch;
	public String url;
	public String extra;
	public String appAction;
	public long pubId;
}
