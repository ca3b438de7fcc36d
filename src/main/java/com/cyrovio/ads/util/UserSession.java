package com.cyrovio.ads.util;

import com.cyrovio.ads.model.Creative;

/**
 * The ad user returned by the server's getUser call (its fields as GetUserRequest maps them);
 * null until that call has succeeded in this process.
 */
public final class UserSession {
	public static volatile Creative currentUser;

	private UserSession() {
	}
}
