package com.cyrovio.mailapp.view;

import android.view.GestureDetector;
import android.view.MotionEvent;

/**
 * Claims mostly horizontal drags, which then do not pull the view.
 */
final class PullGestureListener extends GestureDetector.SimpleOnGestureListener {
	private final MailPullView view;

	PullGestureListener(MailPullView view) {
		this.view = view;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
		return view.pullOffset == 0 && Math.abs(distanceX) > Math.abs(distanceY);
	}
}
