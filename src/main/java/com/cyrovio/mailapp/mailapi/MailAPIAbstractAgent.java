/*
 * Base for mail API agents that authenticate with an access token. prepare must run before
 * signRequest: it takes the token cached in TokenStore for accountName, or fetches one, and either
 * leaves token non-null or throws. signRequest then adds token, date, HMAC signature and appKey to
 * each request. parseResponse turns bodies into objects with Gson. handleErrorResponse turns
 * non-success bodies into ApiException codes, dropping the cached token on server error 3 so the
 * next prepare fetches a fresh one.
 */
package com.cyrovio.mailapp.mailapi;

import android.net.Uri;

import com.cn21.android.network.http.HttpAgent;
import com.cn21.android.network.http.HttpRequest;
import com.cn21.android.utils.JsonUtils;
import com.cn21.android.utils.MailNotifier;
import com.cyrovio.mailapp.mailapi.data.MailAPIToken;
import com.cyrovio.mailapp.mailapi.exception.ApiException;
import com.google.gson.Gson;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public abstract class MailAPIAbstractAgent extends HttpAgent
{

    /**
     * Token requests go to baseUrl followed by accessTokenPath.
     */
    protected static String baseUrl = "https://api.mail.example/mailApi";
    
    protected static String apiPath = "/mailApi";

    private static String accessTokenPath = "/api/getAccessToken.do";
    
    /**
     * Sent as a header and a form field on token requests and as a header on every signed request.
     */
    protected static String appKey = "";

    /**
     * Keys every HMAC built here; its first 24 characters at most also key the password or
     * signature encryption.
     */
    protected static String appSecret = "";

    protected String accountName;

    protected String mPassword;

    /**
     * Filled by prepare; signRequest reads it without a null check.
     */
    protected MailAPIToken token;

    protected MailAPIAbstractAgent(String accountName)
    {
        this.accountName = accountName;
    }

    protected MailAPIAbstractAgent(String accountName, String mPassword)
    {
        this.accountName = accountName;
        this.mPassword = mPassword;
    }

    /**
     * Leaves accountName null, so prepare throws IllegalArgumentException unless a subclass sets
     * it first.
     */
    protected MailAPIAbstractAgent()
    {
    }

    protected final void prepare() throws CancellationException, IOException
    {
        if (accountName == null)
        {
            throw new IllegalArgumentException();
        }

        reset();

        // The cache is tried first; the server is contacted only when no token is stored for this
        // account name.
        token = TokenStore.getInstance().getToken(accountName);
        if (token == null)
        {
            // fetchAccessToken either returns a non-null token or throws, so token is set whenever
            // prepare returns normally.
            token = fetchAccessToken();
        }
    }

    /**
     * 获取AccessToken
     * 
     * @throws IOException
     * @throws CancellationException
     */
    private MailAPIToken fetchAccessToken() throws CancellationException, IOException
    {
        MailAPIToken response = null;
        try
        {
            // 第一步：生成基本的 HttpRequest 对象
            HttpRequest request = new HttpRequest(1, baseUrl+ accessTokenPath);
            
            // 第二步：生成appSignature
            Date currentDate = new Date();
            StringBuilder signStr = new StringBuilder();
            signStr.append("appKey=").append(appKey);
            signStr.append("&timestamp=").append(currentDate.getTime());
            // Read from the same Date as the signed string, so the form timestamp matches what was
            // signed.
            long timestamp = currentDate.getTime();
            String key = appSecret;
            String appSignature = MailNotifier.hmacsha1(signStr.toString(),key);
            
            // 第三步：客户端请求获取accessToken
            request.addHeader("appKey", appKey);
            // 表单参数
            request.addFormParam("appKey", appKey);
            request.addFormParam("appSignature", Uri.encode(appSignature));
            request.addFormParam("timestamp", Uri.encode(timestamp + ""));
            request.addFormParam("accountName", Uri.encode(accountName));
            // 密码加密,取密钥长度的前24位即可
            String base64Key = appSecret.substring(0, appSecret.length() > 24 ? 24: appSecret.length());
            // With a password, the encrypted password is sent as "password"; otherwise the
            // encrypted appSignature is sent as "authentication". Both are Base64-encoded.
            if (mPassword != null)
            {
                byte[] encryptData = MailNotifier.encrypt(base64Key.getBytes(), mPassword.getBytes());
                request.addFormParam("password", MailNotifier.toBase64(encryptData));
            }
            else
            {
                byte[] encryptData = MailNotifier.encrypt(base64Key.getBytes(), appSignature.getBytes());
                request.addFormParam("authentication", MailNotifier.toBase64(encryptData));
            }
            // 第四步：执行网络请求
            HttpResponse httpResponse = execute(request);
            int statusCodeResult = getStatusCode(httpResponse);
            if (200 <= statusCodeResult && statusCodeResult <= 206)
            {
                if (httpResponse.getEntity() == null)
                {
                    throw new ApiException(-5);
                }
                else
                {
                    try
                    {
                        response = parseResponse(httpResponse, MailAPIToken.class);
                    }
                    catch (Exception ex)
                    {
                        throw new ApiException(-4);
                    }

                    if (response == null)
                    {
                        throw new ApiException(-4);
                    }

                    // A parsed body without an access token is rejected with -4 rather than
                    // cached.
                    if (response.accessToken == null || response.accessToken.length() == 0)
                    {
                        throw new ApiException(-4, "");
                    }

                    // Stamped with the same name prepare looks up, then cached so later prepare
                    // calls skip the network.
                    response.account = accountName;
                    // 缓存token
                    TokenStore.getInstance().save(response);
                }
            }
            else
            {
                // handleErrorResponse throws on every path, so a non-success status never reaches
                // the return with a null response.
                handleErrorResponse(httpResponse);
            }
        }
        finally
        {
            // The connection is released whether the token was cached or an exception was thrown.
            releaseConnection();
        }

        return response;
    }
    
	/**
	 * Requires prepare to have set token first. One formatHttpDate result feeds both the Date
	 * header and the signature so the two match. The operation is always signed as "POST", and the
	 * apiPath parameter, not the static field it hides, is the URI signed.
	 */
	protected final void signRequest(HttpRequest request,String apiPath){
		String date = formatHttpDate();
		String accessToken = this.token.getAccessToken();
		String signature = computeSignature(accessToken, "POST", apiPath, date);
		request.addHeader("AccessToken", accessToken);
		request.addHeader("Date",date);
		request.addHeader("Signature",signature);
		request.addHeader("appKey",appKey);
		request.addFormParam("accountName",Uri.encode(this.accountName));
	}

    protected static String computeSignature(String accessToken, String operate, String requestURI,
            String date)
    {
        String signature = "";
        // Any null among accessToken, requestURI and date yields an empty signature; operate is
        // not checked and would append as "null".
        if ((accessToken != null) && (requestURI != null) && (date != null))
        {
            StringBuffer finalSignStr = new StringBuffer();
            // The string signed is AccessToken=t&Operate=POST&RequestURI=/x&Date=D, in exactly
            // that order.
            finalSignStr.append("AccessToken=").append(accessToken).append("&Operate=")
                    .append(operate).append("&RequestURI=").append(requestURI).append("&Date=")
                    .append(date);
            String key = appSecret;
            signature = MailNotifier.hmacsha1(finalSignStr.toString(), key);
        }
        return signature;
    }
    
	@Override
	protected final void setDefaultHttpParams() {
		super.setDefaultHttpParams();
		HttpParams httpParams = new BasicHttpParams();
		httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30*1000);
		httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20*1000);
		mHttpClient.setParams(httpParams);
	}
	
	/**
	 * Maps the body onto a plain class; callers turn a null result or a thrown exception into an
	 * ApiException themselves.
	 */
	protected static <T> T parseResponse(HttpResponse httpResponse,Class<T> clazz) throws IllegalStateException, IOException{
		 Gson gson = new Gson();
		 HttpEntity httpEntity = httpResponse.getEntity();
		 InputStreamReader inputStreamReader = new InputStreamReader(httpEntity.getContent());
	  	 JsonReader reader = new JsonReader(inputStreamReader);
	  	 T returnVal = gson.fromJson(reader,clazz);
	  	 return returnVal; 
	}
	
	/**
	 * Variant taking a reflect Type, which lets callers parse generic shapes such as
	 * ResponseDataContainer of a payload type.
	 */
	protected static <T> T parseResponse(HttpResponse httpResponse, Type type) throws IllegalStateException,
			IOException {
		Gson gson = new Gson();
		HttpEntity httpEntity = httpResponse.getEntity();
		InputStreamReader isr = new InputStreamReader(httpEntity.getContent());
		JsonReader reader = new JsonReader(isr);
		T returnVal = gson.fromJson(reader, type);
		return returnVal;
	}
	
	/**
	 * @param httpResponse
	 * @throws CancellationException
	 * @throws IOException
	 * @throws ApiException
	 */
    protected final void handleErrorResponse(HttpResponse httpResponse)
            throws CancellationException, IOException, ApiException
    {
        // Every path of this method ends in an ApiException, so callers can treat the call as
        // terminal.
        if (httpResponse == null)
            throw new ApiException(-5);

        String jsonString = EntityUtils.toString(httpResponse.getEntity());
        if (jsonString == null)
            throw new ApiException(-5);

        ErrorResponse errorResponse;
        try
        {
            errorResponse = JsonUtils.fromJson(jsonString, ErrorResponse.class);
        }
        catch (Exception ex)
        {
            throw new ApiException(-4);
        }

        if (null == errorResponse)
        {
            throw new ApiException(-4);
        }
        
        // Error 3 deletes the cached token and still throws -3 with the message; error 10 throws
        // ApiException(10) with no message.
        if(errorResponse.errorCode == 3){
        	// 清理本地保存的APIToken
            TokenStore.getInstance().remove(accountName); 
        }else if(errorResponse.errorCode == 10){
        	throw new ApiException(10);
        }
        
        // For example, {"errorCode":7,"message":"m"} gives ApiException(-3, "m"); a missing
        // message becomes the text "null".
        throw new ApiException(-3, "" + errorResponse.message);
    }

    protected static String formatHttpDate(){
		Date date = new Date();
		// Locale.US keeps day and month names in English on any device, and the zone is forced to
		// GMT. The day is unpadded, e.g. "Mon, 5 Jan …".
		SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss 'GMT'",Locale.US);
		dateFormat.setTimeZone(TimeZone.getTimeZone("GMT"));
		String formatedDateStr = dateFormat.format(date);
		return (formatedDateStr == null) ? "" : formatedDateStr;
	}
    
    /**
     * Shape of an error body; JsonUtils fills errorCode and message by field name.
     */
    public static class ErrorResponse
    {
        public int errorCode;

        public String message;

        protected ErrorResponse()
        {

        }
    }
}
