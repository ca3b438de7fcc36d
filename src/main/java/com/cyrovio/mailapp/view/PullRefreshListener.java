package com.cyrovio.mailapp.view;

/**
 * Told when a pull past an edge of a {@link MailPullView} has turned the page.
 */
public interface PullRefreshListener {
	/** Pulled down past the top: the previous page was asked for. */
	void onPullDown();

	/** Pulled up past the bottom: the next page was asked for. */
	void onPullUp();
}
