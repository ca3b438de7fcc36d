/*
 * Provides the token and request-signing steps shared by mail API subclasses, built on the proxy
 * agent's request helpers. A subclass calls ensureToken first. That call reuses an unexpired token
 * cached for the account, or gets a new one through requestToken and stores it in TokenCache.
 * addSignedHeaders reads that token, so it must come after ensureToken. executeRequestAs or
 * executeRequest then sends the request and decodes the JSON body. Replies outside 200–206 go to
 * handleErrorResponse, which always throws and, on error code 3, drops the cached token so the
 * next ensureToken fetches a fresh one.
 */
package com.cyrovio.mailapp.mailapi;

import android.net.Uri;

import com.cn21.android.agent.HttpClientProxyAgent;
import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.HashUtils;
import com.cn21.android.utils.RequestFieldCipher;
import com.cn21.msclib.Helper;
import com.cyrovio.mailapp.log.AppStatistic;
import com.cyrovio.mailapp.mailapi.data.ErrorResponse;
import com.cyrovio.mailapp.mailapi.data.MailAPIToken;
import com.cyrovio.mailapp.mailapi.exception.MailApiException;
import com.fsck.k9.K9;

import app.http.request.RequestBuilder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpResponse;

/**
 * MailApi 클라이언트의 기본 클래스.<BR>
 * Mailapi 를 이용하기 위해서 액세스토큰을 받아와야 한다.
 * 본 클래스는 그런 토큰의 개념을 수용하는 클래스이다.<BR>
 * 액세스토큰을 통하여 발급된 서명을 토대로 메일API를 호출하는 규칙도 수용하는 클래스이다.<BR>
 */
public abstract class BaseMailApiClient extends HttpClientProxyAgent {
	/**
	 * Current access token, set by ensureToken and read by addSignedHeaders; it stays null until
	 * ensureToken has run.
	 */
	protected MailAPIToken token;
	
	protected String baseUrl = "https://api.example/mailApi";
	/**
	 * accountName keys TokenCache and is sent as the accountName form field; when password is set,
	 * requestToken authenticates with it instead of the app signature.
	 */
	protected String accountName, password;
	protected String mailApiPath = "/mailApi";//MailApi path
	
	protected static String TOKEN_PATH = "/api/getAccessToken.do";
	/**
	 * APP_KEY is sent as a header and form field. APP_SECRET keys every HMAC signature, and at
	 * most its first 24 characters encrypt the token request's credential field.
	 */
	protected static String APP_KEY = new String(Helper.sa0713());
	protected static String APP_SECRET = new String(Helper.sa0913());
	protected boolean loggingEnabled = false;
	
	/**
	 * Formats the current time as a GMT date with an unpadded day of month; the US locale keeps
	 * day and month names in English whatever the device language is.
	 */
	protected static String httpDate() {		
		Date date = new Date();
		SimpleDateFormat format = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'", Locale.US);
		format.setTimeZone(TimeZone.getTimeZone("GMT"));
		String result = format.format(date);
		return result != null ? result : "";
	}
	
	protected BaseMailApiClient() {
	}
	
	protected BaseMailApiClient(String account) {
		this.accountName = account;
	}
	
	protected BaseMailApiClient(String account, String password) {
		this.accountName = account;
		this.password = password;
	}
	
	/**
	 * HMAC-SHA1 of textToSign keyed by key; the helper takes the text first and the key second.
	 */
	protected static String sign(String key, String textToSign) {
		return HashUtils.hmacSha1(textToSign, key);
	}

	/**
	 * The operation passed in is signed as the request URI and the method is fixed to POST. One
	 * date string feeds both the Date header and the signature, so the two always match.
	 */
	protected void addSignedHeaders(RequestBuilder request, String operate) {
		String date = httpDate();
		String sign = buildSignature(token.getAccessToken(), "POST", operate, date);
		
		addHeader(request, "AccessToken", token.getAccessToken());
		addHeader(request, "Date", date);
		addHeader(request, "Signature", sign);
		addHeader(request, "appKey", APP_KEY);
		// clientVersion falls back to an empty string while the application object is not yet
		// available.
		addHeader(request, "clientVersion", K9.app != null ? CommonUtils.getVersionName(K9.app.getApplicationContext()) : "");
		addHeader(request, "clientType", "android");
		addFormParam(request, "accountName", Uri.encode(accountName));
	}
	
	/**
	 * Joins the four values as "AccessToken=<t>&Operate=<m>&RequestURI=<u>&Date=<d>" in that fixed
	 * order and signs the text with APP_SECRET. For example, token t1, POST and /mail/list give
	 * "AccessToken=t1&Operate=POST&RequestURI=/mail/list&Date=..." before hashing. Any null
	 * argument yields an empty string instead of a signature.
	 */
	protected String buildSignature(String accessToken, String httpMethod, String requestUri, String httpDate) {
		String result = "";
		
		if (accessToken == null || httpMethod == null || requestUri == null || httpDate == null)
			return result;
		
		StringBuffer sb = new StringBuffer();
		sb.append("AccessToken=").append(accessToken);
		sb.append("&Operate=").append(httpMethod);
		sb.append("&RequestURI=").append(requestUri);
		sb.append("&Date=").append(httpDate);
		result = sign(APP_SECRET, sb.toString());
		
		return result;
	}
	
	/**
	 * Signs "appKey=<key>&timestamp=<ts>" with APP_SECRET. Returns "" if either argument is null.
	 */
	protected String buildAppSignature(String appKey, String timestamp) {
		String result = "";
		
		if (appKey == null || timestamp == null) {
			return result;
		}
		
		String str = "appKey=" + appKey + "&timestamp=" + timestamp;
		result = sign(APP_SECRET, str);
		
		return result;
	}
	
	/**
	 * Throws IllegalArgumentException when no account is set. reset() runs before the cache
	 * lookup, and a new token is requested only when TokenCache has none for the account or the
	 * cached one has expired.
	 */
	protected void ensureToken() throws CancellationException, IOException {
		if (this.accountName == null) {
			throw new IllegalArgumentException();
		}
		
		reset();
		
		token = TokenCache.getInstance().getToken(accountName);
		
		if (token != null)
			return;
		
		token = requestToken();
	}
	
	/**
	 * Signs appKey and a millisecond timestamp with APP_SECRET and sends both with the account,
	 * plus either the encrypted password or the encrypted app signature. A status of 200 to 206
	 * with a non-empty accessToken gets the token tagged with the account and cached. Every other
	 * outcome is logged to AppStatistic and thrown.
	 */
	protected MailAPIToken requestToken() throws CancellationException, IOException {
		int statusCode = 0;
		MailAPIToken tempToken = null;
		MailApiException err = null;
		String postResult = "";
		
		RequestBuilder request = setupRequestParam(1, baseUrl + TOKEN_PATH);
		
		Date date = new Date();
		String appKey = APP_KEY;
		String appSecret = APP_SECRET;
		long timestamp = date.getTime();
		StringBuilder sb = new StringBuilder();
		// The timestamp text sent is the same millisecond value that was signed, so the server can
		// recompute the signature.
		sb.append(date.getTime());
		String appSignature = sign(APP_SECRET, "appKey=" + appKey + "&timestamp=" + timestamp);
		
		addHeader(request, "appKey", appKey);
		addFormParam(request, "appKey", appKey);
		addFormParam(request, "appSignature", Uri.encode(appSignature));
		addFormParam(request, "timestamp", Uri.encode(sb.toString()));
		addFormParam(request, "accountName", Uri.encode(accountName));
		
		// the encryption key is at most the first 24 characters of the secret
		String keyStr = appSecret.substring(0, appSecret.length() > 24 ? 24 : appSecret.length());
		
		// Exactly one credential field is sent: password when the client was built with one,
		// otherwise authentication.
		if (password != null)
			addFormParam(request, "password", RequestFieldCipher.encode(RequestFieldCipher.encrypt(keyStr.getBytes(), password.getBytes())));
		else
			addFormParam(request, "authentication", RequestFieldCipher.encode(RequestFieldCipher.encrypt(keyStr.getBytes(), appSignature.getBytes())));
		
		HttpResponse response = null;
		
		try {
			
			response = send(request);
			statusCode = getStatusCode(response);
			
			// Only statuses 200 through 206 count as success. Any other status maps to -3, a
			// missing body to -5, and an unparsable or empty token to -4.
			if (statusCode < 200 || statusCode > 206) {
				err = new MailApiException(-3);
			} else if (response.getEntity() == null) {
				err = new MailApiException(-5);
			} else {
				tempToken = parseObjectFromInputStreamByGson(response, MailAPIToken.class);
				
				if (tempToken == null) {
					err = new MailApiException(-4);
				} else if (tempToken.accessToken == null || tempToken.accessToken.length() == 0) {
					err = new MailApiException(-4, "Token is empty");
				} else {
					AppStatistic.responseEnd(uxNetworkInstance, statusCode, msgBytes, 
							postResult, "", "");
					
					// The account is set here because TokenCache keys tokens by this field.
					tempToken.account = accountName;
					TokenCache.getInstance().putToken(tempToken);
				}
			}
			
			// The MailApiException thrown here is also caught by the catch block below, so an
			// error reply is reported through both responseEnd and responseError before it
			// propagates.
			if (err != null) {
				String requestBody = "";
				
				if (loggingEnabled)
					requestBody = AppStatistic.buildSendData(accountName, false, Integer.valueOf("1"), err.getMessage());
				
				AppStatistic.responseEnd(uxNetworkInstance, statusCode, msgBytes, requestBody, 
						"" + err.getErrorCode(), err.getMessage());
				
				throw err;
			}
		} catch (Exception e) {
			String requestBody = "";
			
			if (loggingEnabled)
				requestBody = AppStatistic.buildSendData(accountName, false, Integer.valueOf("1"), e.getMessage());
			
			AppStatistic.responseError(uxNetworkInstance, e, requestBody);
			
			throw e;
		} finally {
			// Runs on success and failure alike, so the response is released even when parsing
			// throws.
			releaseRequest(response);
		}
		
		return tempToken;
	}
	
	/**
	 * Sends the request and decodes a 200–206 body into classOfT. A missing body or a null result
	 * gives -5, and a parser failure gives -4. Any other status goes to handleErrorResponse, which
	 * always throws.
	 */
	protected <T> T executeRequestAs(RequestBuilder request, Class<T> classOfT) throws MailApiException, IOException, CancellationException {
		MailApiException err = null;
		HttpResponse response = null;
		
		try {
			response = send(request);
			
			int statusCode = getStatusCode(response);
			
			if (statusCode >= 200 && statusCode <= 206) {
				if (response.getEntity() == null) {
					throw (err = new MailApiException(-5));
				} else {
					T result;
					try {
						result = parseObjectFromInputStreamByGson(response, classOfT);
					} catch (Exception e) { //exception for GSON Impl
						throw (err = new MailApiException(-4));
					}
					
					if (result == null) {
						throw (err = new MailApiException(-5));
					} else {
						return result;
					}
				}
			} else {
				handleErrorResponse(response);
			}
		} finally {
			releaseRequest(response);
		}
		
		throw err;
	}
	
	/**
	 * Same flow as executeRequestAs, but decodes into a reflective Type, for results such as
	 * parameterized collections that a Class object cannot describe.
	 */
	protected <T> T executeRequest(RequestBuilder request, Type type) throws MailApiException, IOException, CancellationException {
		MailApiException err = null;
		HttpResponse response = null;
		
		try {
			response = send(request);
			
			int statusCode = getStatusCode(response);
			
			if (statusCode >= 200 && statusCode <= 206) {
				
				if (response.getEntity() == null) {
					throw (err = new MailApiException(-5));
				} else {
					T result;
					try {
						result = parseObjectFromInputStreamByGson(response, type);
					} catch (Exception e) { //exception for GSON Impl
						throw (err = new MailApiException(-4));
					}
					
					if (result == null) {
						throw (err = new MailApiException(-5));
					} else {
						return result;
					}
				}
				
			} else {
				handleErrorResponse(response);
			}
		} finally {
			releaseRequest(response);
		}
		
		throw err;
	}
	
	/**
	 * Decodes the error body into ErrorResponse and always ends by throwing. Codes 10 and 19 are
	 * thrown with their own codes. Code 3 first evicts the account's cached token and then, like
	 * any other code, yields -3 with the server's message; a null response or body gives -5 and a
	 * parse failure -4.
	 */
	protected void handleErrorResponse(HttpResponse response) throws CancellationException, IOException, MailApiException {
		if (response == null) {
			throw new MailApiException(-5);
		}
		
		//parse the response into ErrorResponse
		ErrorResponse errorResponse = null;
		
		try {
			errorResponse = parseObjectFromInputStreamByGson(response, ErrorResponse.class);
		} catch (Exception e) {
			throw new MailApiException(-4);
		}
		
		if (errorResponse == null)
			throw new MailApiException(-5);
		
		switch (errorResponse.errorCode) {
		case 3:
			// the server rejected the access token; drop it from the cache
			TokenCache.getInstance().invalidate(accountName);
			break;
		case 10:
			throw new MailApiException(10);
		case 19:
			throw new MailApiException(19);
		}
		
		throw new MailApiException(-3,
				"Error_message: server say - " + errorResponse.message);
		
	}
}
