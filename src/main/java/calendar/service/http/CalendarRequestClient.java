/*
 * Concrete calendar service requests built on the token and signing support of CalendarApiClient.
 * Each sends a form request to a path under baseUrl, accepts statuses 200 to 206, parses the JSON
 * body with Gson and reports the outcome to network statistics. Schedule receiving forwards a
 * share link's query parameters and needs no token. Title analysis and label loading first ensure
 * a token and then add signed headers. Failures surface as ApiException codes, while any other
 * exception makes a method return null.
 */
package calendar.service.http;

import android.text.TextUtils;

import app.calendar.CalendarAccount;
import app.calendar.error.ApiException;
import app.calendar.util.UrlUtils2;
import app.http.request.RequestBuilder;

import com.cn21.calendar.api.data.AnalyseScheduleReturnData;
import com.cn21.calendar.api.data.ReceiveScheduleData;
import com.cn21.calendar.api.data.UserLabelsData;
import com.cyrovio.mailapp.log.AppStatistic;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;

/**
 *请求
 */
public class CalendarRequestClient extends CalendarApiClient {
    
    /**
     * Leaves the account unset, so only receiveSchedule works, since the other calls throw in
     * ensureAccessToken without an account.
     */
    public CalendarRequestClient() {
        
    }
    
    public CalendarRequestClient(CalendarAccount account) throws ApiException{
        super(account);
    }
    
    public ReceiveScheduleData receiveSchedule(String url) throws ApiException{
    	// Empty or non-share links are rejected with IllegalArgumentException, not ApiException,
    	// before any request is built.
    	if(TextUtils.isEmpty(url) || !UrlUtils2.isShareUrl(url)){
            throw new IllegalArgumentException("not calendar url");
        }
        
        RequestBuilder req = setupRequestParam(1, baseUrl + "/calendar/api/receiveSchedule.do");
        URL u;
        try {
            u = new URL(url);
            
            String param = u.getQuery();
            if (param == null) {
                throw new ApiException(-101);
            }
            // Each query pair becomes a form parameter: a link ending in ?id=5&k=a sends id=5 and
            // k=a. A link without a query, or a malformed URL, fails with -101.
            Map<String, String> queryParam = UrlUtils2.parseQuery(param);
            for(Map.Entry<String, String> entry : queryParam.entrySet()){
                addFormParam(req, entry.getKey(), entry.getValue());
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
            throw new ApiException(-101, e);
        }
        try {
            HttpResponse response = send(req);
            ApiException ace = null;
            int statusCode = getStatusCode(response);
            ReceiveScheduleData rsd = null;
			// Unlike the other two calls, a non-zero result in the body is not thrown. The parsed
			// data is returned with its result and message for the caller to check.
			if(statusCode >= 200 && statusCode <= 206){
			    if(response.getEntity() != null){
			        rsd = parseObjectFromInputStreamByGson(response, ReceiveScheduleData.class);
			        if( rsd == null){
			            ace = new ApiException(-101);
			        }
			    } else{
			        ace = new ApiException(-102);
			    }
			}else{
			    ace = new ApiException(-103);
			}
            
			if(ace == null){
				AppStatistic.responseEnd(uxNetworkInstance, statusCode, msgBytes, "", rsd.result + "", rsd.msg);
				return rsd;
			}else{
				AppStatistic.responseEnd(uxNetworkInstance, statusCode, msgBytes, "", ace.getErrorCode() + "", ace.getMessage());
				throw ace;
			}
        }catch(ApiException e){
            throw e;
        }catch(IOException e){
            throw new ApiException(-100, e);
        } catch (Exception e) {
			return null;
		}
    }
    
    public AnalyseScheduleReturnData.AnalyseScheduleReturn analyseTitle(String query) throws ApiException {
        if(TextUtils.isEmpty(query)){
            // An empty title returns null without touching the token or the network.
            return null;
        }

	    // Must run before addAuthHeaders, which reads the token it sets. It may log in and throw
	    // that login's ApiException.
	    ensureAccessToken();
	    
	    RequestBuilder req = setupRequestParam(1, baseUrl + "/calendar/api/analyseTitle.do");
	    
	    // The signed requestURI is the bare path, the same one appended to baseUrl above.
	    addAuthHeaders(req, "/calendar/api/analyseTitle.do");
	    addFormParam(req, "title", query);
	    try {
	    	HttpResponse rsp = send(req);
			int statusCode = getStatusCode(rsp);
			ApiException ace = null;
			AnalyseScheduleReturnData rsd = null;
			if(statusCode >=200 && statusCode <= 206){
			    if(rsp.getEntity() != null){
			        rsd = parseObjectFromInputStreamByGson(rsp, AnalyseScheduleReturnData.class);
			        if( rsd != null){
			            if(rsd.result != 0){
			                ace = new ApiException(rsd.result, rsd.msg);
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
				AnalyseScheduleReturnData.AnalyseScheduleReturn returnData = rsd.data;
				 // Statistics record success before the data check, so a body with result 0 but no
				 // data is logged as a success and still throws -104.
				 AppStatistic.responseEnd(uxNetworkInstance, statusCode, msgBytes, "", rsd.result + "", rsd.msg);
				 if(returnData == null){
					 throw new ApiException(-104);
				 }
				return returnData;
			}else{
				AppStatistic.responseEnd(uxNetworkInstance, statusCode, msgBytes, "", ace.getErrorCode() + "", ace.getMessage());
				throw ace;
			}
		} catch (ApiException e) {
			throw e;
		} catch (IOException e) {
			AppStatistic.responseEndByException(uxNetworkInstance, e, "");
			throw new ApiException(-100, e);
		} catch (Exception e) {
			return null;
		}
    }
    
    /**
     * 获取用户标签
     */
    public List<UserLabelsData.UserLabel> getUserLabels() throws ApiException{
        
        // Sets the token that addAuthHeaders signs with. This request carries no form parameters
        // of its own.
        ensureAccessToken();
        
        RequestBuilder req = setupRequestParam(1, baseUrl + "/calendar/api/getUserLabels.do");
        
        addAuthHeaders(req, "/calendar/api/getUserLabels.do");

        try {
	    	HttpResponse rsp = send(req);
			int statusCode = getStatusCode(rsp);
			ApiException ace = null;
			UserLabelsData rsd = null;
			if(statusCode >=200 && statusCode <= 206){
			    if(rsp.getEntity() != null){
			        rsd = parseObjectFromInputStreamByGson(rsp, UserLabelsData.class);
			        if( rsd != null){
			            if(rsd.result != 0){
			                ace = new ApiException(rsd.result, rsd.msg);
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
				 AppStatistic.responseEnd(uxNetworkInstance, statusCode, msgBytes, "", rsd.result + "", rsd.msg);
				ArrayList<UserLabelsData.UserLabel> list = rsd.data;
				// A successful body without a label list fails with -104 instead of returning an
				// empty list.
				if(list == null){
					 throw new ApiException(-104);
				}
				return list;
			}else{
				AppStatistic.responseEnd(uxNetworkInstance, statusCode, msgBytes, "", ace.getErrorCode() + "", ace.getMessage());
				throw ace;
			}
		} catch (ApiException e) {
			throw e;
		} catch (IOException e) {
			throw new ApiException(-100, e);
		} catch (Exception e) {
			return null;
		}
    }
}
