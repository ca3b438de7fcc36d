package com.cyrovio.mailapp.view;

/**
 * Puts the pull-down arrow and offset of a {@link MailPullView} back at rest.
 */
final class ResetDownTask implements Runnable {
	private final MailPullView view;

	ResetDownTask(MailPullView view) {
		this.view = view;
	}

	@Override
	public void run() {
		view.resetPullDownArrow();
		view.pullOffset = 0;
		view.pullState = view.stateNormal;
		view.invalidate();
	}
}
