/*
 * Fetches profile pictures for a batch of login names in one POST and parses the reply into a
 * UserExtList. Instead of session headers, the request is authenticated by an HMAC-SHA1 digest.
 * The constructor joins the names, stamps the current time and signs both. send only issues the
 * request, parses the stream and closes it, raising the server error when parsing fails.
 */
package com.cn21.sdk.ecloud.netapi.request.impl;

import android.text.TextUtils;

import com.cn21.sdk.ecloud.netapi.Session;
import com.cn21.sdk.ecloud.netapi.analysis.Analysis;
import com.cn21.sdk.ecloud.netapi.analysis.BatchUserPortraitAnalysis;
import com.cn21.sdk.ecloud.netapi.bean.UserExtList;
import com.cn21.sdk.ecloud.netapi.exception.ECloudResponseException;
import com.cn21.sdk.ecloud.netapi.request.RestfulRequest;
import com.cn21.sdk.ecloud.utils.CodecUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;
import java.util.concurrent.CancellationException;

import org.apache.http.client.ClientProtocolException;

public final class BatchGetHeadPortraitRequest extends RestfulRequest<UserExtList> {
	
	private static final String ACTION_NAME = "batchGetHeadPortrait.action";
	private static final String REQUEST_URI = "http://api.cloud.189.cn/batchGetHeadPortrait.action";
	private static final String SECRET = "YOUR_SECRET";
	
	public BatchGetHeadPortraitRequest(String [] loginNames) {
		super("POST");
		 StringBuilder sb = new StringBuilder();
		// Stays empty when the array is null or holds only empty names; loginNames is then not
		// sent, but the digest is still computed over the empty value.
		String loginName = "";
		if(null != loginNames){
			for (String names : loginNames) {
				// Null and empty names are skipped; for example, {"a", "", "b"} joins to a|b| and
				// is trimmed to a|b.
				if (!TextUtils.isEmpty(names)) {
					sb.append(names).append("|");
				}
			}
			loginName = sb.toString();
			if (!TextUtils.isEmpty(loginName)) {
				// 去掉末尾的分隔符
				loginName = loginName.substring(0, loginName.length() - 1);
				setRequestParam("loginNames", loginName);
			} 
		}
	
		// The time is read once, so the timestamp parameter and the signed string hold the same
		// value.
		Date date = new Date();
		long timestamp = date.getTime();

		setRequestParam("timestamp", String.valueOf(timestamp));
		setRequestParam("digest", digest(loginName,timestamp));
	}
	
	private String digest(String loginName, long timestamp) {
		// For example, names a|b at 1000 ms give loginNames=a|b&timestamp=1000; this string is
		// HMAC-SHA1 signed with SECRET, Base64-encoded, then URL-encoded as UTF-8.
		String digestStr = "loginNames=" + loginName + "&" + "timestamp=" + timestamp;
		return CodecUtil.urlEncode(CodecUtil.base64Encode(CodecUtil.hmacsha1(digestStr
				.getBytes(), SECRET.getBytes())), "UTF-8");
	}
	
	@Override
	public UserExtList send(Session s) throws ECloudResponseException,
			ClientProtocolException, IOException, CancellationException,
			IllegalArgumentException {

		InputStream is = send(REQUEST_URI);
		if (mbCancelled)
			throw new CancellationException();
		if (is != null) {
			BatchUserPortraitAnalysis portraitAnalysis = new BatchUserPortraitAnalysis();
			
			Analysis.parser(portraitAnalysis, is);
			is.close();
			
			if (!portraitAnalysis.succeeded()) {
				throw new ECloudResponseException(portraitAnalysis._error._code, portraitAnalysis._error._message);
			}
			return portraitAnalysis.mUserExtList;
		} else {
			throw new ECloudResponseException("No response content!");
		}
	}
}
