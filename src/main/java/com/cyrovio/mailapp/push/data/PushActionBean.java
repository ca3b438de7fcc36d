/*
 * Holds a push action for an account, its data left as a generic JSON tree.
 */
package com.cyrovio.mailapp.push.data;

import com.google.gson.JsonElement;

public class PushActionBean {
	public String account;
	public int action;
	public JsonElement data;
	public String title;
	public String description;
}
