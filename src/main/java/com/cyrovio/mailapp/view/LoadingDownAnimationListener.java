package com.cyrovio.mailapp.view;

import android.view.animation.Animation;

/**
 * Ends a page turn downwards: touches are locked while it plays, then the listener is told.
 */
final class LoadingDownAnimationListener implements Animation.AnimationListener {
	private final MailPullView view;

	LoadingDownAnimationListener(MailPullView view) {
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		view.touchLocked = true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.touchLocked = false;
		view.postResetDown();
		if (view.refreshListener != null) {
			view.refreshListener.onPullDown();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		view.touchLocked = true;
	}
}
