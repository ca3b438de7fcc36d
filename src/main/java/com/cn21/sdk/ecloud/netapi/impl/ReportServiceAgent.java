package com.cn21.sdk.ecloud.netapi.impl;

import com.cn21.sdk.ecloud.netapi.ECloudConfig;
import com.cn21.sdk.ecloud.netapi.Session;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.report.bean.ActionReport;
import com.cn21.sdk.ecloud.netapi.request.RestfulRequest;
import com.google.gson.Gson;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

/**
 * Sends the SDK's usage reports to the report server: a form POST of the app key and the report as
 * JSON. A 2xx answer means accepted; any other answer throws (RestfulRequest.send).
 */
public class ReportServiceAgent {
	static final String REPORT_URI = "https://api.example/report/sdk/reportSdkAction.do";

	public void reportSdkAction(ActionReport report) throws ECloudResponseException, IOException {
		new ReportRequest(report).send((Session) null);
	}

	static final class ReportRequest extends RestfulRequest<Void> {
		ReportRequest(ActionReport report) {
			super("POST");
			setRequestParam("appKey", ECloudConfig.msAppKey);
			setRequestParam("report", new Gson().toJson(report));
		}

		@Override
		public Void send(Session s) throws ECloudResponseException, IOException, CancellationException {
			InputStream in = send(REPORT_URI);
			if (in != null) {
				in.close();
			}
			return null;
		}
	}
}
