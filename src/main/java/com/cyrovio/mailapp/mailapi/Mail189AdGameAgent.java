/*
 * Client for two campaign endpoints. fetchSignDetail sends an unsigned request, without prepare or
 * signRequest, so no access token is needed. It maps each failure to an ApiException code: -5 for
 * a bad status, a missing body or a null result, and -4 for unparseable JSON. buildAuthUrl builds,
 * without any network call, a sign-in URL carrying a time-stamped HMAC token.
 */
package com.cyrovio.mailapp.mailapi;

import com.cn21.android.network.http.HttpRequest;
import com.cn21.android.utils.MailNotifier;
import com.cyrovio.mailapp.mailapi.data.ScheduleSignDetail;
import com.cyrovio.mailapp.mailapi.exception.ApiException;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpResponse;

public class Mail189AdGameAgent extends MailAPIAbstractAgent {

    public final ScheduleSignDetail fetchSignDetail() throws CancellationException, IOException
    {
        HttpRequest request = new HttpRequest(1, "http://hd.mail.example/activities/common/hasActivityOnline");

        ScheduleSignDetail response = null;
        try
        {
            HttpResponse httpResponse = execute(request);
            int statusCodeResult = getStatusCode(httpResponse);
            // Only statuses 200 through 206 count as success; a 404, for instance, throws
            // ApiException(-5, "Status:404").
            if (!(200 <= statusCodeResult && statusCodeResult <= 206))
            {
                throw new ApiException(-5, "Status:" + statusCodeResult);
            }

            if (httpResponse.getEntity() == null)
            {
                throw new ApiException(-5);
            }
            else
            {
                try
                {
                	// Any parsing exception is replaced by code -4, so callers see ApiException
                	// rather than Gson's own errors.
                	response = parseResponse(httpResponse, ScheduleSignDetail.class);
                }
                catch (Exception ex)
                {
                    throw new ApiException(-4);
                }

                if (response == null)
                {
                    throw new ApiException(-5);
                }
            }
        }
        finally
        {
            // Runs on success and on every thrown ApiException alike, so the connection is
            // released on all paths.
            releaseConnection();
        }

        return response;
    }

	/**
	 * The signed string is mobile&android&timestamp&version, e.g. "m&android&1000&v". It is passed
	 * through MailNotifier.hmacsha1 and upper-cased. The same timestamp variable fills the query,
	 * so the signed and sent values always agree.
	 */
	public static String buildAuthUrl(String mobileNumber, String version){
		long timestamp = System.currentTimeMillis();
		StringBuilder signStr = new StringBuilder();
		signStr.append(mobileNumber).append("&android").append("&").append(timestamp).append("&").append(version);
		String token = MailNotifier.hmacsha1(signStr.toString(),"").toUpperCase();
		StringBuilder baseUrl = new StringBuilder();
		baseUrl.append("http://hd.mail.example/activities/signIn/authenticate?account=")
				.append(mobileNumber).append("&clientType=android")
				.append("&timestamp=").append(timestamp).append("&version=").append(version)
				.append("&token=").append(token);
		return baseUrl.toString();
	}
    
	/**
	 * This is the outer layer of structure of the json data eventually
	 * returned.
	 */
	static class ResponseDataContainer<T> {
		public int errorCode;
		public String description;
        public T extension;
	}
	
}
