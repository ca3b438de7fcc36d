/*
 * Holds the current network session for the whole process. Replacing it with a different instance
 * marks the old one expired, while setting the same instance again does nothing.
 */
package com.cn21.ecloud.service;

import com.cn21.sdk.ecloud.netapi.Session;

public final class SessionManager {
	private static SessionManager mInstance = new SessionManager();

	public static SessionManager get() {
		return mInstance;
	}

	private Session mSession;

	public final Session getCurSession() {
		return mSession;
	}

	public final void setCurSession(Session session) {
		if (mSession != session) {
			// the previous session is marked expired when replaced
			if (mSession != null) {
				mSession.setExpired();
			}
			mSession = session;
		}
	}
}
