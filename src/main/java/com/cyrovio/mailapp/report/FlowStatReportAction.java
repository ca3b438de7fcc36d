/*
 * Posts one queued network-traffic record to the statistics server. BaseReportAction.execute
 * rejects any record whose type is not NET_FLOW. It then calls readBean, which parses the JSON
 * held in the record's userId field into a NetFlowBean, and doReport, which sends the bean's
 * fields as signed form parameters through sendReport. A record without an email or client version
 * sends nothing, while a failed send or an answer other than code 0 throws.
 */
package com.cyrovio.mailapp.report;

import android.app.Application;

import com.cn21.android.utils.JsonUtils;
import com.cyrovio.mailapp.report2.NetFlowBean;
import com.cyrovio.mailapp.report2.ReportInfo;

import app.http.request.RequestBuilder;
import app.task.Logger;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Sends queued network records (ReportManager.reportNetFlow), one per account and network kind.
 */
public class FlowStatReportAction extends BaseReportAction {

	/**
	 * Fixes the type to NET_FLOW, so execute refuses records of any other type.
	 */
	public FlowStatReportAction(Application application) {
		super(ReportManager.NETTYPE.NET_FLOW);
	}

	@Override
	protected NetFlowBean readBean(ReportInfo info) {
		return JsonUtils.fromJson(info.userId, NetFlowBean.class);
	}

	@Override
	protected void doReport(ReportInfo info, Object object) throws IOException, CancellationException, Exception {
		NetFlowBean flow = (NetFlowBean) object;
		if (flow != null && flow.isValid()) {
			RequestBuilder request = setupRequestParam(1, baseUrl + "/netFlowStat.do");
			addAuthHeader(request);

			// Several server names differ from the bean's: channel takes versionCode, emailType
			// takes accountType, version takes clientVersion and machineFlag takes deviceModel.
			addFormParam(request, "email", flow.email);
			addFormParam(request, "userId", flow.userId);
			addFormParam(request, "clientIp", flow.clientIp);
			addFormParam(request, "channel", flow.versionCode);
			addFormParam(request, "networkType", Integer.toString(flow.networkType));
			addFormParam(request, "networkName", flow.networkName);
			addFormParam(request, "networkIp", flow.networkIp);
			addFormParam(request, "wifiSsid", flow.wifiSsid);
			addFormParam(request, "emailType", Integer.toString(flow.accountType));
			addFormParam(request, "version", flow.clientVersion);
			addFormParam(request, "appType", Integer.toString(flow.appType));
			addFormParam(request, "machineFlag", flow.deviceModel);
			addFormParam(request, "clientFlag", Integer.toString(flow.clientFlag));

			sendReport(request, "NetFlow", "network record reported: " + flow.email);
		} else {
			// Logged only; returning normally lets the queue drop the record.
			Logger.warn("FlowStatReportAction", "net flow record is not valid");
		}
	}
}
