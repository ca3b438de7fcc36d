/*
 * Builds a list of login names with portrait addresses: each userExt start opens a new entry, its
 * child elements fill it, and its end appends the entry to the list.
 */
package com.cn21.sdk.ecloud.netapi.analysis;

import com.cn21.sdk.ecloud.netapi.bean.UserExt;
import com.cn21.sdk.ecloud.netapi.bean.UserExtList;

/**
 * Reads &lt;userExtList&gt;&lt;userExt&gt;&lt;loginName/&gt;&lt;headPortraitUrl/&gt;&lt;/userExt&gt;*
 * &lt;/userExtList&gt;.
 */
public class BatchUserPortraitAnalysis extends Analysis {
	public UserExtList mUserExtList = new UserExtList();
	private UserExt mUserExt;

	@Override
	protected void onStart(String name) {
		super.onStart(name);
		if (name.equals("userExt")) {
			mUserExt = new UserExt();
		}
	}

	@Override
	protected void onEnd(String name, String text) {
		// Elements ending outside an open userExt are ignored.
		if (mUserExt == null) {
			return;
		}
		if (name.equals("loginName")) {
			mUserExt.loginName = text;
		} else if (name.equals("headPortraitUrl")) {
			mUserExt.headPortraitUrl = text;
		} else if (name.equals("userExt")) {
			mUserExtList.userExtList.add(mUserExt);
			// Clearing the entry makes elements after it ignored until the next userExt opens.
			mUserExt = null;
		}
	}
}
