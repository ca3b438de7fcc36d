package com.cn21.android.k9ext.socket;

/**
 * Gives the app's report listener. The other getters are names callers use for the same
 * listener; report sends one record through it.
 */
public interface ReportListenerProvider {
	ReportListener getReportListener();

	default ReportListener getReporter() {
		return getReportListener();
	}

	default ReportListener get() {
		return getReportListener();
	}

	default ReportListener getLogger() {
		return getReportListener();
	}

	default void report(String account, String tag, String message) {
		getReportListener().onMailReport(account, tag, message);
	}
}
