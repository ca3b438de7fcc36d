/*
 * Base client that obtains and applies the access token for signed calendar API requests. A
 * request first calls ensureAccessToken, which takes the account's token from the shared cache or
 * logs in through fetchAccessToken, and addAuthHeaders then signs the call with that token. Login
 * sends the app key, a timestamp signature and the password, encrypted under a key derived from
 * the same timestamp. A successful token is stamped with that timestamp and cached by email.
 */
package calendar.service.http;

import app.calendar.CalendarAccount;
import app.calendar.error.ApiException;
import app.calendar.util.Crypto;
import app.http.request.RequestBuilder;

import com.cn21.android.agent.HttpClientProxyAgent;
import com.cn21.android.utils.HashUtils;
import com.cn21.calendar.api.data.CalendarApiAccessToken;
import com.cn21.msclib.Helper;
import com.cyrovio.mailapp.log.AppStatistic;

import java.io.IOException;
import java.util.Date;

import org.apache.http.HttpResponse;

import calendar.service.AccessTokenCache;

/**
 * 访问接口
 */
public class CalendarApiClient extends HttpClientProxyAgent {
    
    protected static String baseUrl = "https://calendar.example";
    private static String accessTokenPath = "/calendar/api/getAccessToken.do";
    
    /**
     * 应用AppKey
     */
    protected static String appKey = new String(Helper.sa3ee3());

    /**
     * 应用密钥
     */
    protected static String appSecret = new String(Helper.sadad4());
    
    /**
     * Set only by the account constructor. The no-argument constructor leaves it null, so
     * ensureAccessToken throws and fetchAccessToken returns null for such clients.
     */
    private CalendarAccount account;
    /**
     * Read by addAuthHeaders and null until ensureAccessToken runs.
     */
    private CalendarApiAccessToken accessToken;
    
    public CalendarApiClient(CalendarAccount account) throws ApiException{
        if(account == null){
            throw new ApiException(-108);
        }
        this.account = account;
    }
    
    /**
     * Signs "appKey=<key>&timestamp=<millis>" with appSecret. The same timestamp must also be sent
     * as the form parameter.
     */
    protected String buildAppSignature(long timestamp){
        String params = "appKey=" + appKey 
                + "&timestamp=" + timestamp;
        return HashUtils.hmacSha1(params, appSecret);
    }

    /**
     * 计算签名
     */
    protected String computeSignature(CalendarApiAccessToken accessToken, String method, String restApi) {
        StringBuilder builder = new StringBuilder();
        // Builds, for example,
        // accessToken=T&operate=POST&requestURI=/calendar/api/getUserLabels.do&date=1000, where
        // 1000 is the timestamp the token was fetched with.
        builder.append("accessToken").append("=").append(accessToken.getAccessToken());
        builder.append("&");
        builder.append("operate").append("=").append(method);
        builder.append("&");
        builder.append("requestURI").append("=").append(restApi);
        builder.append("&");
        builder.append("date").append("=").append(String.valueOf(accessToken.getRequestDate()));
        return HashUtils.hmacSha1(builder.toString(), appSecret);
    }
    
    protected void ensureAccessToken() throws ApiException{
        if(account == null){
            throw new IllegalArgumentException();
        }
        
        reset();
        
        accessToken = AccessTokenCache.getInstance().getToken(account.getAccountEmail());
        
        // A token returned by the cache is still valid, because the cache drops expired ones, so
        // no login is needed.
        if(accessToken != null){
            return;
        }
        
        accessToken = fetchAccessToken();
    }
    
    protected void addAuthHeaders(RequestBuilder req, String url){
        // The url is the service path without baseUrl. The date header repeats the token's request
        // date so it matches the date inside the signature.
        String signature = computeSignature(accessToken, "POST", url);
        
        addHeader(req, "accessToken", accessToken.getAccessToken());
        addHeader(req, "signature", signature);
        addHeader(req, "appKey", appKey);
        addHeader(req, "date", String.valueOf(accessToken.getRequestDate()));
    }
    
    public CalendarApiAccessToken fetchAccessToken() throws ApiException{
        if(account == null){
            return null;
        }
        long timestamp = new Date().getTime();
        String appSignature = buildAppSignature(timestamp);
        String password = account.getPassword();
      //生成uniqueCode
        String unique = Crypto.encrypt(appKey + String.valueOf(timestamp)); //第一层加密
        // Keeps at most 24 characters: a 32-character result is cut to its first 24, and a
        // 16-character one is used whole.
        unique = unique.substring(0, unique.length() <= 24 ? unique.length() : 24);
        //unique最长24位，作为密码加密的密钥
        String encodePassword = Crypto.encrypt(unique.getBytes(), password);
        RequestBuilder req =  setupRequestParam(1, baseUrl + accessTokenPath);
        addFormParam(req, "appKey", appKey);
        addFormParam(req, "appSignature", appSignature);
        addFormParam(req, "timestamp", String.valueOf(timestamp));
        addFormParam(req, "emailAccount", account.getAccountEmail());
        addFormParam(req, "password", encodePassword);
        ApiException ace = null;
        CalendarApiAccessToken accessToken = null;
        try {
			HttpResponse rsp = send(req);
			int statusCode = getStatusCode(rsp);
			// Only statuses 200 to 206 count as success. Any other status gives -103, a missing
			// body -102 and an unparsable body -101.
			if(statusCode >=200 && statusCode <= 206){
			    if(rsp.getEntity() != null){
			        accessToken = parseObjectFromInputStreamByGson(rsp, CalendarApiAccessToken.class);
			        if( accessToken != null){
			            int result = accessToken.result;
			            if(result != 0){
			                // A non-zero result is a service error and is thrown with the
			                // service's own code and message.
			                ace = new ApiException(accessToken.result, accessToken.msg);
			            }else{
			                // This login timestamp later supplies the date used in
			                // computeSignature and in the date header.
			                accessToken.setRequestDate(timestamp);
			            }
			        }else{
			            ace = new ApiException(-101);
			        }
			    } else{
			        ace = new ApiException(-102);
			    }
			}else{
			    ace = new ApiException(-103);
			}
			if(ace == null){
				 // Only a token with result 0 is cached, under the same account email that
				 // ensureAccessToken looks up.
				 AccessTokenCache.getInstance().putToken(account.getAccountEmail(), accessToken);
				 AppStatistic.responseEnd(uxNetworkInstance, statusCode, msgBytes, "", "", "");
				return accessToken;
			}else{
				AppStatistic.responseEnd(uxNetworkInstance, statusCode, msgBytes, "", ace.getErrorCode() + "", ace.getMessage());
				throw ace;
			}
		} catch (ApiException e) {
			// Errors built above are rethrown unchanged, so the generic handler below does not
			// catch them.
			throw e;
		} catch (IOException e) {
			AppStatistic.responseEndByException(uxNetworkInstance, e, "");
			// Network failures are reported to statistics and surface as -100 with the cause
			// attached.
			throw new ApiException(-100, e);
		} catch (Exception e) {
			// 其他异常不抛出：已校验通过的令牌照常返回，否则返回null
			return ace == null ? accessToken : null;
		}
    }
    
    public CalendarApiClient(){
        
    }
}
