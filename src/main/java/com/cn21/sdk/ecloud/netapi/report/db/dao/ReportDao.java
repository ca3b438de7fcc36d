package com.cn21.sdk.ecloud.netapi.report.db.dao;

import com.cn21.sdk.ecloud.netapi.report.bean.ActionReport;

/**
 * The stored report rows of one report database.
 */
public interface ReportDao {
	/** Deletes the rows stored before the given local time ("yyyy-MM-dd HH:mm:ss"). */
	void deleteExpiredReportInfo(String expiredTime);

	/** A report of the account's stored config and action rows. */
	ActionReport generateReport(String userAccount);

	/** Deletes the rows a report covered. */
	void deleteReportInfo(ActionReport report);
}
