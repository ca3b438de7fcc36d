package com.cyrovio.mailapp.report;

import android.app.Application;

import com.cn21.android.utils.JsonUtils;
import com.cyrovio.mailapp.report2.AccountConfig;
import com.cyrovio.mailapp.report2.ReportInfo;

import app.http.request.RequestBuilder;
import app.task.Logger;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Sends queued client-start records. AccountConfig fields carry the report (see
 * ReportManager.reportClientStart): id the network type, userName the version, password the
 * channel id, port the client source, server the device model and type the client flag.
 */
public class ClientStartReportAction extends BaseReportAction {

	public ClientStartReportAction(Application application) {
		super(ReportManager.NETTYPE.CLIENT_START);
	}

	@Override
	protected AccountConfig readBean(ReportInfo info) {
		return JsonUtils.fromJson(info.userId, AccountConfig.class);
	}

	@Override
	protected void doReport(ReportInfo info, Object object) throws IOException, CancellationException, Exception {
		AccountConfig start = (AccountConfig) object;
		if (start != null && start.hasUserName()) {
			RequestBuilder request = setupRequestParam(1, baseUrl + "/clientStartStat.do");
			addAuthHeader(request);

			addFormParam(request, "version", start.userName);
			addFormParam(request, "regist_type", start.password);
			addFormParam(request, "netType", Integer.toString(start.id));
			addFormParam(request, "machineFlag", start.server);
			addFormParam(request, "clientFlag", Integer.toString(start.type));
			addFormParam(request, "clientFrom", Integer.toString(start.port));

			sendReport(request, "ClientStart", "client start reported: " + start.userName);
		} else {
			// Logged only; returning normally lets the queue drop the record.
			Logger.warn("ClientStartReportAction", "client start record is not valid");
		}
	}
}
