package com.cyrovio.mailapp.view;

import android.view.animation.Animation;

/**
 * Ends a page turn upwards: touches are locked while it plays, then the listener is told.
 */
final class LoadingUpAnimationListener implements Animation.AnimationListener {
	private final MailPullView view;

	LoadingUpAnimationListener(MailPullView view) {
		this.view = view;
	}

	@Override
	public void onAnimationStart(Animation animation) {
		view.touchLocked = true;
	}

	@Override
	public void onAnimationEnd(Animation animation) {
		view.touchLocked = false;
		view.postResetUp();
		if (view.refreshListener != null) {
			view.refreshListener.onPullUp();
		}
	}

	@Override
	public void onAnimationRepeat(Animation animation) {
		view.touchLocked = true;
	}
}
