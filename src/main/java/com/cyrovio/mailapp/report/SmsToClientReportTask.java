/*
 * Sends one queued SMS_TO_CLIENT record. readBean decodes the ServerConfig JSON kept in the
 * record's userId. doReport posts it as a form to smsToClient.do under baseUrl, with the auth
 * header added.
 */
package com.cyrovio.mailapp.report;

import com.cn21.android.utils.JsonUtils;
import com.cyrovio.mailapp.report2.ServerConfig;

import app.http.request.RequestBuilder;
import app.task.Logger;

import java.io.IOException;
import java.util.concurrent.CancellationException;

public class SmsToClientReportTask extends BaseReportAction {

	public SmsToClientReportTask() {
		super(ReportManager.NETTYPE.SMS_TO_CLIENT);
	}

	@Override
	protected ServerConfig readBean(com.cyrovio.mailapp.report2.ReportInfo reportInfo) {
		return JsonUtils.fromJson(reportInfo.userId, ServerConfig.class);
	}

	@Override
	protected void doReport(com.cyrovio.mailapp.report2.ReportInfo reportInfo, Object object) throws IOException, CancellationException, Exception {
		ServerConfig smsReport = (ServerConfig) object;
		// The fields come back in the carrier layout that ReportManager.reportSmsToClient wrote:
		// host is the version, port the client flag, token the email, path the channel id and
		// protocol the open type. Without a host nothing is sent and only a warning is logged.
		if (smsReport != null && smsReport.hasHost()) {
			RequestBuilder request = setupRequestParam(1, baseUrl + "/smsToClient.do");
			addAuthHeader(request);
			
			addFormParam(request, "version", smsReport.host); // 版本号
			addFormParam(request, "clientFlag", Integer.toString(smsReport.port)); // 客户端用户标记
			addFormParam(request, "email", smsReport.token);
			addFormParam(request, "smsChannelId", smsReport.path); // 短信渠道号
			addFormParam(request, "openClientType", Integer.toString(smsReport.protocol));
			
			sendReport(request, "SmsToClient", "短信链接用户流向上报-----" + smsReport.token);
		} else {
			Logger.warn("AccountSmsToClientReportAction------------->", "ReportSmsToClientBean is no valid!");			
		}
	}
}
