/*
 * Holds a bind reply: a numeric ret code and a msg text.
 */
package com.cyrovio.mailapp.push.data;

public class BindResult {
	public int ret;
	public String msg;
}
