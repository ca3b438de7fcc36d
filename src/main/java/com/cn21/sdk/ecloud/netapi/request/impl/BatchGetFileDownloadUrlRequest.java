/*
 * Requests download addresses for several files in one GET call and parses the reply into a
 * FileDownloadUrlList. The constructor adds the file ids and the short flag. send adds session
 * headers for the action name, parses the stream and closes it. When parsing reports failure, send
 * raises the server's error code and message.
 */
package com.cn21.sdk.ecloud.netapi.request.impl;

import com.cn21.sdk.ecloud.netapi.Session;
import com.cn21.sdk.ecloud.netapi.analysis.Analysis;
import com.cn21.sdk.ecloud.netapi.analysis.BatchFileDownloadUrlAnalysis;
import com.cn21.sdk.ecloud.netapi.bean.FileDownloadUrlList;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.request.RestfulRequest;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import org.apache.http.client.ClientProtocolException;

public final class BatchGetFileDownloadUrlRequest extends RestfulRequest<FileDownloadUrlList> {
	private static final String ACTION_NAME = "batchGetFileDownloadUrl.action";
	private static final String REQUEST_URI = "http://api.cloud.189.cn/batchGetFileDownloadUrl.action";
	
	public BatchGetFileDownloadUrlRequest(long[] fids, boolean shortCut) {
		super("GET");
		if (fids != null) {
			for (long fid : fids) {
				// setRequestParam is called once per id under the same fileId name; a null array
				// still sends the short flag.
				setRequestParam("fileId", String.valueOf(fid));
			}
		}
		setRequestParam("short", String.valueOf(shortCut));
	}
	
	@Override
	public FileDownloadUrlList send(Session s)
			throws ECloudResponseException, ClientProtocolException,
			IOException, CancellationException, IllegalArgumentException {
		
		final String actionUri = ACTION_NAME;
		// Session headers are built against the bare action name rather than the full address.
		addSessionHeaders(s, actionUri);
		
		InputStream is = send(REQUEST_URI);
		if (mbCancelled) throw new CancellationException();
		if (is != null) {
			BatchFileDownloadUrlAnalysis analysis = new BatchFileDownloadUrlAnalysis();
			
			Analysis.parser(analysis, is);
			// The stream is closed before the failure check, so it is released even when the
			// server reported an error.
			is.close();
			
			if (!analysis.succeeded()) {
				throw new ECloudResponseException(analysis._error._code, analysis._error._message);
			}
			return analysis._downloadUrlList;
		} else {
			throw new ECloudResponseException("No response content!");
		}
	}
}
