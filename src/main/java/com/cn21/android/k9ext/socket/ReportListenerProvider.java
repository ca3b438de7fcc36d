package com.cn21.android.k9ext.socket;

public interface ReportListenerProvider {
	ReportListener getReportListener();
}
