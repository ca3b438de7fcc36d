/*
 * Handles a tap on the activity header by opening the bound activity's URL through WebLinkHelper,
 * with its para type and the fragment's account. Taps are ignored while that URL is null or empty.
 */
package com.cyrovio.mailapp.fragment;

import android.text.TextUtils;
import android.view.View;

import com.cyrovio.mailapp.image.WebLinkHelper;

class ActivityInfoClickListener implements View.OnClickListener {

	final BindActivityInfoRunnable runnable;

	ActivityInfoClickListener(BindActivityInfoRunnable runnable) {
		this.runnable = runnable;
	}

	@Override
	public void onClick(View v) {
		if (TextUtils.isEmpty(runnable.data.url))
			return;
		WebLinkHelper.openUrlByType(runnable.fragment.activity, runnable.data.paraType, runnable.data.url, runnable.fragment.account);
	}

	
}
