package com.cn21.sdk.ecloud.netapi.report.flow;

import android.content.Context;

import com.cn21.sdk.ecloud.netapi.ECloudConfig;
import com.cn21.sdk.ecloud.netapi.SdkContext;
import com.cn21.sdk.ecloud.netapi.report.ScheduledInteralReportManager;
import com.cn21.sdk.ecloud.netapi.report.bean.FlowBean;
import com.cn21.sdk.ecloud.netapi.report.db.impl.ReportDaoImpl;
import com.cn21.sdk.ecloud.netapi.report.util.ClientInfoHelper;

/**
 * Counts the bytes sent and received and stores them, as one row of the internal report database
 * (ScheduledInteralReportManager.DB_NAME), for the current user. stopTimer() ends the counting and
 * stores what was counted.
 */
public class FlowRegister implements RawFlowMonitor {
	protected final String mTag;
	private long mUpBytes;
	private long mDownBytes;

	public FlowRegister(String tag) {
		mTag = tag;
	}

	@Override
	public synchronized void onOccurFlow(RawFlowType type, long bytes) {
		if (type == RawFlowType.UP) {
			mUpBytes += bytes;
		} else {
			mDownBytes += bytes;
		}
	}

	/** Stores the bytes counted so far and starts again from 0; nothing is stored without a context. */
	protected void commitFlow() {
		long up, down;
		synchronized (this) {
			up = mUpBytes;
			down = mDownBytes;
			mUpBytes = 0;
			mDownBytes = 0;
		}
		Context context = SdkContext.mContext;
		if (up + down == 0 || context == null) {
			return;
		}
		FlowBean bean = new FlowBean();
		bean.userAccount = SdkContext.mCurrentUserInfo != null ? SdkContext.mCurrentUserInfo.loginName : "";
		bean.appKey = ECloudConfig.msAppKey;
		bean.networkAccessMode = ClientInfoHelper.getNetworkAccessMode(context);
		bean.telecomsOperator = ClientInfoHelper.getTelecomsOperator(context);
		bean.uploadDataFlow = up;
		bean.downloadDataFlow = down;
		new ReportDaoImpl(context, ScheduledInteralReportManager.DB_NAME).insertFlowEvent(bean);
	}

	public void stopTimer() {
		commitFlow();
	}
}
