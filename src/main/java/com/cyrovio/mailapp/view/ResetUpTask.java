package com.cyrovio.mailapp.view;

/**
 * Puts the pull-up arrow and offset of a {@link MailPullView} back at rest.
 */
final class ResetUpTask implements Runnable {
	private final MailPullView view;

	ResetUpTask(MailPullView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.resetPullUpArrow();
		view.pullOffset = 0;
		view.pullState = view.stateNormal;
		view.invalidate();
	}
}
