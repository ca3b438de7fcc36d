package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.view.View;

/**
 * Back button of a navigation bar: closes its screen.
 */
public class NavBackListener implements View.OnClickListener {
	private final Activity activity;

	public NavBackListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		activity.finish();
	}
}
