package com.cyrovio.mailapp.fragment;

import android.view.View;

import com.bumptech.glide.Glide;
import com.bumptech.glide.d_2;
import com.cyrovio.mailapp.DrawableRes;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;

/**
 * Fills the header with the activity text and logo, then makes the divider open the activity link.
 */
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
		d_2 request = Glide.with(fragment.activity).load(data.logoUrl);
		request.a_8(DrawableRes.activity_logo_default);
		request.e();
		request.a(fragment.headerArrow);

		// The divider becomes visible and clickable only once the data is bound.
		fragment.dividerView.setVisibility(View.VISIBLE);
		fragment.dividerView.setOnClickListener(new ActivityInfoClickListener(this));

	}

}
