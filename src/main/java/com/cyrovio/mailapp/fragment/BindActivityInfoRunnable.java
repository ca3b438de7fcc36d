/*
 * Fills the mail list's activity header from one ActivityData. It sets the content text, then
 * loads the logo with Glide into the header arrow view, with a default placeholder and no
 * animation. Finally it shows the divider and makes it open the activity link when tapped.
 */
package com.cyrovio.mailapp.fragment;

import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.DrawableTypeRequest;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;

class BindActivityInfoRunnable implements Runnable {

	final ActivityInfo.ActivityData data;

	final MailListFragment fragment;

	BindActivityInfoRunnable(MailListFragment fragment, ActivityInfo.ActivityData data) {
		this.fragment = fragment;
		this.data = data;
	}

	@Override
	public void run() {
		fragment.headerTitle2.setText(data.content);
		DrawableTypeRequest<String> request = Glide.with(fragment.activity).load(data.logoUrl);
		request.placeholder(DrawableRes.activity_logo_default);
		request.dontAnimate();
		request.into(fragment.headerArrow);

		fragment.dividerView.setVisibility(View.VISIBLE);
		// The click listener reads data and fragment back from this runnable when tapped.
		fragment.dividerView.setOnClickListener(new ActivityInfoClickListener(this));

	}

}
