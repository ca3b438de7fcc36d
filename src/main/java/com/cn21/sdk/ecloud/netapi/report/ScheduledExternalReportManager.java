/*
 * Uploads locally stored external usage records to the report service, at most about once per
 * twelve hours. startTimer checks the last success time kept in shared preferences, then starts a
 * timer thread whose task calls doReportTask at once and repeats every twelve hours until one run
 * succeeds. On success the task saves the time and calls stopTimer. doReportTask purges week-old
 * rows, builds one report from the external database, sends it and deletes the sent rows.
 */
package com.cn21.sdk.ecloud.netapi.report;

import android.content.Context;

import com.cn21.sdk.android.util.DLog;
import com.cn21.sdk.android.util.SharePreferencesUtils;
import com.cn21.sdk.android.util.TimeUtils;
import com.cn21.sdk.ecloud.netapi.SdkContext;
import com.cn21.sdk.ecloud.netapi.bean.UserInfo;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.impl.ReportServiceAgent;
import com.cn21.sdk.ecloud.netapi.report.bean.ActionReport;
import com.cn21.sdk.ecloud.netapi.report.bean.ClientInfo;
import com.cn21.sdk.ecloud.netapi.report.db.dao.ReportDao;
import com.cn21.sdk.ecloud.netapi.report.db.impl.ReportDaoImpl;
import com.cn21.sdk.ecloud.netapi.report.util.ClientInfoHelper;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class ScheduledExternalReportManager {

	public static final String DB_NAME = "com_cn21_ecloud_report_external.db";
	
	/**
	 * 12 h = 43,200,000 ms, used both as the minimum gap since the last success and as the retry
	 * period of the timer.
	 */
	private final int REPORT_INTERVAL = 12 * 60 * 60 * 1000;

	private static ScheduledExternalReportManager instance;
	
	private Timer mTimer;

	public static synchronized ScheduledExternalReportManager getInstance() {
		if (instance == null) {
			instance = new ScheduledExternalReportManager();
		}
		return instance;
	}
	
	private String TAG = "ScheduledExternalReportManager";

	private ScheduledExternalReportManager() {

	}
	
	/**
	 * 发起一次外网数据上报
	 * @throws ECloudResponseException 
	 * @throws IllegalStateException 
	 * @throws IOException 
	 */
	public void doReportTask() throws IllegalStateException, ECloudResponseException, IOException {
		
		Context context = SdkContext.mContext;
		if (context == null) {
			throw new IllegalStateException("context is null");
		}
		
		// 获取外网数据库操作实例
		ReportDao reportDao = new ReportDaoImpl(context, DB_NAME);
		
		// 删除本地超过一个星期的外网数据
		String expiredStr = TimeUtils.LongToStr(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L, "yyyy-MM-dd HH:mm:ss");
		// Rows stored earlier than now minus seven days are dropped whether or not they were ever
		// sent.
		reportDao.deleteExpiredReportInfo(expiredStr);
		
		// 收集当前客户端信息，生成客户端信息实例对象
		String userAccount = "";
		// With no signed-in user, the report and client info are built for an empty account
		// string.
		UserInfo userInfo = SdkContext.mCurrentUserInfo;
		if (userInfo != null) {
			userAccount = userInfo.loginName;
		}
		ClientInfo clientInfo = ClientInfoHelper.getClientInfo(SdkContext.mContext, userAccount);
		
		ActionReport actionReport = reportDao.generateReport(userAccount);
		actionReport.clientInfo = clientInfo;
		
		ReportServiceAgent agent = new ReportServiceAgent();
		// An upload failure throws out of this method before the deletion below, so the rows stay
		// stored for the next attempt.
		agent.reportSdkAction(actionReport);
		DLog.d(TAG, "completely commit to remote server");
		
		// 成功提交到服务端，删掉本地保存的数据
		reportDao.deleteReportInfo(actionReport);
		DLog.d(TAG, "completely delete local record");
	}
	
	/**
	 * 启动定时任务
	 */
	public synchronized void startTimer () {
		
		if (SdkContext.mContext != null) {
			// Starting is skipped when the last successful report is under twelve hours old; with
			// no context the check is bypassed and the timer starts.
			if (System.currentTimeMillis() - SharePreferencesUtils.getExternalLastReportTime(SdkContext.mContext) < REPORT_INTERVAL) {
				return;
			}
		}
		
		if (mTimer == null) {
			mTimer = new Timer("external_report_thread");
			TimerTask mTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					try { 
						DLog.d(TAG, "Begin report external data");
						
						doReportTask();
						
						if (SdkContext.mContext != null) 
							SharePreferencesUtils.setExternalLastReportTime(
									SdkContext.mContext, System.currentTimeMillis());
						
						// Reached only when doReportTask returns normally, so a failing run leaves
						// the timer to retry after another interval.
						stopTimer();
						DLog.d(TAG, "end report external data");
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// A delay of 0 runs the first report right away on the timer thread.
			mTimer.schedule(mTimerTask, 0, REPORT_INTERVAL);
		}
	}
	
	/**
	 * 取消定时任务
	 */
	public synchronized void stopTimer () {
		if (mTimer != null) {
			mTimer.cancel();
			// Clearing the field lets a later startTimer build a new Timer, since a cancelled
			// Timer cannot schedule tasks again.
			mTimer = null;
		}
	}
}
