/*
 * Helpers that split a URL's query string into a name-value map and test whether a URL points at
 * one of two known share endpoints.
 */
package app.calendar.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class UrlUtils2 {
	/**
	 * 
	 * @param query
	 * @return name - value 格式
	 */
	public static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<String, String>();
		for (String nv : query.split("[&]")) {
			String[] sp = nv.split("[=]");
			if (sp.length>1) {
				params.put(sp[0], sp[1]);
			}
			else if(!"".equals(sp[0])){
				params.put(sp[0], "");
			}
		}
		return params;
	}
	/**
	 * Returns null for a malformed URL and an empty map when there is no query.
	 */
	public static Map<String, String> getQueryParams(String url) {
		try {
			URL domainUrlObj = new URL(url);
			return parseQuery(domainUrlObj.getQuery() == null ? "" : domainUrlObj.getQuery());
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * True only when both the host and the path match exactly; a malformed URL gives false.
	 */
	public static boolean isShareUrl(String url){
		 try {
			URL url_obj = new URL(url);
			if((url_obj.getHost().equals("10.10.11.116") || url_obj.getHost().equals("day.calendar.example")) &&
					((url_obj.getPath().equals("/calendar/share/receiveSchedule.do")
					|| url_obj.getPath().equals("/calendar/api/receiveSchedule.do"))))
				return true;
			return false;
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		}
	 }
	
}
