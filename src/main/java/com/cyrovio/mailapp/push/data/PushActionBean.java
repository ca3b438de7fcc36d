package com.cyrovio.mailapp.push.data;

import app.json.naming.i;

/**
 * Holds one push action for an account, with action as a numeric code.
 */
public class PushActionBean {
	public String account;
	public int action;
	public i data;
	public String title;
	public String description;
}
