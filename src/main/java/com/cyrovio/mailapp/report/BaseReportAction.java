package com.cyrovio.mailapp.report;

import com.cn21.android.agent.HttpClientProxyAgent;
import com.cn21.android.utils.HashUtils;
import com.cn21.android.utils.JsonUtils;
import com.cn21.msclib.Helper;
import com.cyrovio.mailapp.report.error.ReportException;
import com.cyrovio.mailapp.report2.ReportInfo;

import app.http.request.RequestBuilder;
import app.task.Logger;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpResponse;

/**
 * Sends one queued report record of one type to the statistics server. execute reads the record's
 * bean (readBean) and posts it (doReport); a send that does not end in an answer with code 0
 * throws, so the queue keeps the record for a retry.
 */
public abstract class BaseReportAction extends HttpClientProxyAgent {

	protected String baseUrl = "https://api.example/report";
	protected final int reportType;

	protected BaseReportAction(int reportType) {
		this.reportType = reportType;
	}

	/** The server's answer to a report. */
	static class ReportResult {
		int code = -1;
		String message;
	}

	protected abstract Object readBean(ReportInfo info);

	protected abstract void doReport(ReportInfo info, Object bean) throws IOException, CancellationException, Exception;

	public void execute(ReportInfo info) throws Exception {
		if (info.netType != reportType) {
			throw new IllegalArgumentException("record type " + info.netType + " is not " + reportType);
		}
		reset();
		doReport(info, readBean(info));
	}

	/**
	 * Signs the request with the app key: appKey, timestamp and the HMAC-SHA1 (app secret) of
	 * "appKey=<key>&timestamp=<timestamp>".
	 */
	protected void addAuthHeader(RequestBuilder request) {
		String appKey = new String(Helper.sa0713());
		String timestamp = Long.toString(System.currentTimeMillis());
		addHeader(request, "appKey", appKey);
		addHeader(request, "timestamp", timestamp);
		addHeader(request, "appSignature",
				HashUtils.hmacSha1("appKey=" + appKey + "&timestamp=" + timestamp, new String(Helper.sa0913())));
	}

	protected void sendReport(RequestBuilder request, String tag, String successLog) throws IOException, CancellationException {
		HttpResponse response = null;
		try {
			response = send(request);
			int status = getStatusCode(response);
			if (status < 200 || status > 206) {
				throw new ReportException(ReportException.REPORT_ERR_SERVER_RESPONSE, tag + ": HTTP " + status);
			}
			String body = parseObjectFromInputStream(response);
			ReportResult result = body == null ? null : JsonUtils.fromJson(body, ReportResult.class);
			if (result == null || result.code != 0) {
				throw new ReportException(ReportException.REPORT_ERR_SERVER_RESPONSE,
						tag + ": " + (result == null ? "no answer" : result.code + " " + result.message));
			}
			Logger.debug(tag, successLog);
		} finally {
			releaseRequest(response);
		}
	}
}
