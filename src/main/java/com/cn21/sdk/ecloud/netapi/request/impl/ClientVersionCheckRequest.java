/*
 * Asks the server about a client of the given type and version. Both values go out as GET
 * parameters with no session headers, and the reply is parsed with ClientVersionCheckAnalysis. A
 * reply that parses as failed is raised with the server's code and message, and a missing body
 * raises its own error.
 */
package com.cn21.sdk.ecloud.netapi.request.impl;

import com.cn21.sdk.ecloud.netapi.Session;
import com.cn21.sdk.ecloud.netapi.analysis.Analysis;
import com.cn21.sdk.ecloud.netapi.analysis.ClientVersionCheckAnalysis;
import com.cn21.sdk.ecloud.netapi.bean.ClientVersionCheck;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.request.RestfulRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import org.apache.http.client.ClientProtocolException;

public class ClientVersionCheckRequest extends RestfulRequest<ClientVersionCheck> {
	private static final String ACTION_NAME = "clientVersionCheck.action";
	private static final String REQUEST_URI = "http://api.cloud.189.cn/clientVersionCheck.action";

	public ClientVersionCheckRequest(String clientType, String version) {
		super("GET");
		setRequestParam("clientType", clientType);
		setRequestParam("version", version);
	}
	
	@Override
	public ClientVersionCheck send(Session s) throws ECloudResponseException,
			ClientProtocolException, IOException, CancellationException,
			IllegalArgumentException {
		final InputStream in = send(REQUEST_URI);
		// Cancellation is checked after the call returns and before any parsing, so a cancelled
		// request is never parsed.
		if (mbCancelled)
			throw new CancellationException();
		if (in != null) {
			ClientVersionCheckAnalysis analysis = new ClientVersionCheckAnalysis();
			Analysis.parser(analysis, in);
			in.close();
			// Failure is judged after the stream is closed, so the stream is released even when
			// the server reported an error.
			if (!analysis.succeeded()) {
				throw new ECloudResponseException(analysis._error._code, analysis._error._message);
			}
			return analysis._clientVersionCheck;
		} else {
			throw new ECloudResponseException("No response content!");
		}
	}

}
