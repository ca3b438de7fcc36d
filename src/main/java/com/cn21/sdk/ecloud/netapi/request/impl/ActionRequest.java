/*
 * Sends one named action and fills the analysis object given to the constructor. Session headers
 * for the action are added first. The request goes to the base address plus the action name, and
 * the whole response body is parsed into the analysis. A cancel, an empty body or an unsuccessful
 * analysis each become an exception. param calls can be chained before send, and send returns the
 * same analysis instance that was passed in.
 */
package com.cn21.sdk.ecloud.netapi.request.impl;

import com.cn21.sdk.ecloud.netapi.Session;
import com.cn21.sdk.ecloud.netapi.analysis.Analysis;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.request.RestfulRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import org.apache.http.client.ClientProtocolException;

/**
 * A signed call of one "*.action" of the cloud API whose XML answer is read by the given analysis.
 * send returns the analysis once it succeeded.
 */
public final class ActionRequest<A extends Analysis> extends RestfulRequest<A> {
	/**
	 * The action name is appended to this base to form the endpoint.
	 */
	static final String API_URI = "http://api.cloud.189.cn/";

	private final String mAction;
	private final A mAnalysis;

	public ActionRequest(String method, String action, A analysis) {
		super(method);
		mAction = action;
		mAnalysis = analysis;
	}

	/**
	 * A null value is stored as null, not as the text "null". Any other object is stored in its
	 * String.valueOf form, so 42 becomes "42".
	 */
	public ActionRequest<A> param(String name, Object value) {
		setRequestParam(name, value == null ? null : String.valueOf(value));
		return this;
	}

	@Override
	public A send(Session s) throws ECloudResponseException, ClientProtocolException, IOException,
			CancellationException, IllegalArgumentException {
		// The session headers come from s and the action name, so they must be set before the
		// request goes out.
		addSessionHeaders(s, mAction);
		InputStream is = send(API_URI + mAction);
		// A cancel seen after sending wins over any content, and the body is not parsed.
		if (mbCancelled) {
			throw new CancellationException();
		}
		if (is == null) {
			throw new ECloudResponseException("No response content!");
		}
		// The stream is closed whether or not parsing throws, and a parse exception still
		// propagates.
		try {
			Analysis.parser(mAnalysis, is);
		} finally {
			is.close();
		}
		// Success is judged from the parsed content, not the transport. The server's own error
		// code and message go into the exception.
		if (!mAnalysis.succeeded()) {
			throw new ECloudResponseException(mAnalysis._error._code, mAnalysis._error._message);
		}
		return mAnalysis;
	}
}
