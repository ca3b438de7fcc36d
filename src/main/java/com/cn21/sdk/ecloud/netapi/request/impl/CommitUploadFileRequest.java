/*
 * Commits a finished upload by POSTing its uploadFileId to a caller-supplied commit address and
 * returns the resulting File. send takes the path from that address and uses it for the session
 * headers. When a date string was given, the path also goes into a Date header and a signature
 * built from the session key and secret. The reply is parsed by FileAnalysis, and server errors
 * are raised as ECloudResponseException.
 */
package com.cn21.sdk.ecloud.netapi.request.impl;

import android.net.Uri;
import android.text.TextUtils;

import com.cn21.sdk.ecloud.netapi.Session;
import com.cn21.sdk.ecloud.netapi.analysis.Analysis;
import com.cn21.sdk.ecloud.netapi.analysis.FileAnalysis;
import com.cn21.sdk.ecloud.netapi.bean.File;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.request.RestfulRequest;
import com.cn21.sdk.ecloud.netapi.util.HelperUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import org.apache.http.client.ClientProtocolException;

public final class CommitUploadFileRequest extends RestfulRequest<File> {
	private String mCommitUri;
	private String mDateStr;
	/**
	 * commitUri should be a full address; dataStr becomes the Date header value, and when it is
	 * empty no Date or Signature header is set.
	 */
	public CommitUploadFileRequest(long uploadFileId, String commitUri, String dataStr) {
		super("POST");
		mCommitUri = commitUri;
		mDateStr = dataStr;
		setRequestParam("uploadFileId", String.valueOf(uploadFileId));
	}
	
	@Override
	public File send(Session s) throws ECloudResponseException,
			ClientProtocolException, IOException, CancellationException,
			IllegalArgumentException {
		Uri uri = Uri.parse(mCommitUri);
		if (uri == null)
			throw new IllegalArgumentException("url format error!");
		// Only the path is signed and used for headers; for example, an address ending in
		// /commit.action?x=1 yields /commit.action.
		String uriPath = uri.getPath();
		
		addSessionHeaders(s, uriPath);
		if (!TextUtils.isEmpty(mDateStr)) {
			// These are set after addSessionHeaders, so they replace any same-named headers it
			// added. The signature covers the same date string, path and HTTP method.
			mHttpRequest.setHeader("Date", mDateStr);
			mHttpRequest.setHeader("Signature", HelperUtil.getSignatrue(uriPath, 
					s.getSessionKey(),
					s.getSessionSecret(),
					mHttpRequest.getMethod(),
					mDateStr));
		}
		
		// The request itself goes to the full commit address, query included.
		InputStream is = send(mCommitUri);

		if (mbCancelled)
			throw new CancellationException();
		if (is != null) {
			FileAnalysis analysis = new FileAnalysis();
			Analysis.parser(analysis, is);
			is.close();
			
			if (!analysis.succeeded()) {
				throw new ECloudResponseException(analysis._error._code, analysis._error._message);
			}
			return analysis._file;
		} else {
			throw new ECloudResponseException("No response content!");
		}
	}

}
