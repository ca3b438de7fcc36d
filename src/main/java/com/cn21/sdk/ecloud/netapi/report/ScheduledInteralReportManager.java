/*
 * Uploads internal traffic records every ten minutes, sending one report per user account.
 * startTimer starts a timer thread that calls doReportTask at once and then each interval until
 * stopTimer cancels it. doReportTask purges week-old rows and reads the flow rows. It then groups
 * them by account and, for each group whose traffic sum passes a threshold, sends a report and
 * deletes exactly those rows.
 */
package com.cn21.sdk.ecloud.netapi.report;

import android.content.Context;
import android.text.TextUtils;

import com.cn21.sdk.android.util.DLog;
import com.cn21.sdk.android.util.TimeUtils;
import com.cn21.sdk.ecloud.netapi.SdkContext;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.impl.ReportServiceAgent;
import com.cn21.sdk.ecloud.netapi.report.bean.ActionReport;
import com.cn21.sdk.ecloud.netapi.report.bean.ClientInfo;
import com.cn21.sdk.ecloud.netapi.report.bean.FlowBean;
import com.cn21.sdk.ecloud.netapi.report.db.impl.ReportDaoImpl;
import com.cn21.sdk.ecloud.netapi.report.util.ClientInfoHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

public class ScheduledInteralReportManager {
	
	public static final String DB_NAME = "com_cn21_ecloud_report_internal.db";
	
	/**
	 * 10 min = 600,000 ms between runs.
	 */
	private final int REPORT_INTERVAL = 10 * 60 * 1000;

	private static ScheduledInteralReportManager instance;
	
	private Timer mTimer;

	public static synchronized ScheduledInteralReportManager getInstance() {
		if (instance == null) {
			instance = new ScheduledInteralReportManager();
		}
		return instance;
	}
	
	private String TAG = "ScheduledInteralReportManager";
	
	private ScheduledInteralReportManager() {
		
	}

	/**
	 * 发起一次内网数据上报
	 * @throws ECloudResponseException 
	 * @throws IllegalStateException 
	 * @throws IOException 
	 */
	public void doReportTask() throws IllegalStateException, ECloudResponseException, IOException {
		
		Context context = SdkContext.mContext;
		if (context == null) {
			throw new IllegalStateException("context is null");
		}
		
		// 获取内网数据库操作实例
		ReportDaoImpl reportDao = new ReportDaoImpl(context, DB_NAME);
		
		// 删除本地超过一个星期的内网数据
		String expiredStr = TimeUtils.LongToStr(System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L, "yyyy-MM-dd HH:mm:ss");
		reportDao.deleteExpiredReportInfo(expiredStr);
		
		// 从数据库中读取数据
		List<FlowBean> flowEvents = reportDao.queryFlowEvents(null);
		
		// 按账户进行分组
		Map<String, List<FlowBean>> userAccountFlowMap = new HashMap<String, List<FlowBean>>();
		for (FlowBean flowBean : flowEvents) {
			
			// Null or empty accounts are rewritten to "unknown" on the bean itself, so they share
			// one group and the report carries that value.
			if (TextUtils.isEmpty(flowBean.userAccount)) {
				flowBean.userAccount = "unknown";
			}
			List<FlowBean> beans = null;
			if (userAccountFlowMap.containsKey(flowBean.userAccount)) {
				beans = userAccountFlowMap.get(flowBean.userAccount);
			} else {
				beans = new ArrayList<FlowBean>();
				userAccountFlowMap.put(flowBean.userAccount, beans);
			}
			beans.add(flowBean);
		}
		
		Set<Map.Entry<String, List<FlowBean>>> entrys = userAccountFlowMap.entrySet();
		for (Map.Entry<String, List<FlowBean>> entry : entrys) {
			
			String userAccount = entry.getKey();
			
			Context ctx = SdkContext.mContext;
			// Checked again for each group; a null context here aborts the remaining groups and
			// leaves their rows stored.
			if (ctx == null) {
				throw new IllegalStateException("context is null");
			}
			ClientInfo clientInfo = ClientInfoHelper.getClientInfo(ctx, userAccount);
			List<FlowBean> flowInfos = entry.getValue();
			ActionReport actionReport = new ActionReport();
			actionReport.clientInfo = clientInfo;
			actionReport.flowInfos = flowInfos;
			// The sum starts at -1, so a group is sent only when its upload plus download total is
			// at least 3073. For example, totals of 2000 and 1072 give -1 + 3072 = 3071, which is
			// below 3072 and skipped.
			long totalFlow = -1;
			for (FlowBean flowBean : flowInfos) {
				totalFlow += flowBean.downloadDataFlow + flowBean.uploadDataFlow;
			}
			// Skipped groups keep their rows, so they can accumulate past the threshold on a later
			// run or be removed by the seven-day purge.
			if (totalFlow < 3 * 1024) {
				continue;
			}
			
			ReportServiceAgent agent = new ReportServiceAgent();
			// An exception here ends the whole run. Groups already sent have had their rows
			// deleted and the rest stay stored; which groups come first follows HashMap iteration
			// order.
			agent.reportSdkAction(actionReport);
			DLog.d(TAG, "completely commit internal data to remote server");
			
			// 成功提交到服务端，删掉本地保存的数据
			int[] flowIds = new int[flowInfos.size()];
			// Ids come from the same beans that were sent, so only rows included in this report
			// are deleted.
			for (int i = 0; i < flowInfos.size(); i++) {
				flowIds[i] = flowInfos.get(i).id;
			}
			reportDao.deleteFlowEvent(flowIds);
			DLog.d(TAG, "completely delete local internal record");
		}
	}
	
	/**
	 * 启动定时任务
	 */
	public synchronized void startTimer () {
		if (mTimer == null) {
			mTimer = new Timer("internal_report_thread");
			TimerTask mTimerTask = new TimerTask() {
				
				@Override
				public void run() {
					try { 
						DLog.d(TAG, "Begin report internal data");
						
						doReportTask();

						DLog.d(TAG, "end report internal data");
					} catch (IllegalStateException e) {
						e.printStackTrace();
					} catch (ECloudResponseException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			// The schedule survives failed runs because run catches every exception.
			mTimer.schedule(mTimerTask, 0, REPORT_INTERVAL);
		}
	}
	
	
	/**
	 * 取消定时任务
	 */
	public synchronized void stopTimer () {
		if (mTimer != null) {
			mTimer.cancel();
			// Nulling the field allows startTimer to create a fresh Timer after cancellation.
			mTimer = null;
		}
	}
	
}
