/*
 * HttpAgent with a 30-second socket read timeout and a 20-second connect timeout, plus the same
 * ResponseDataContainer shape.
 */
package com.cyrovio.mailapp.mailapi;

import com.cn21.android.network.http.HttpAgent;

import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreConnectionPNames;
import org.apache.http.params.HttpParams;

public final class Mail21cnAdGameAgent extends HttpAgent {
		
    @Override
    protected final void setDefaultHttpParams() {
    	super.setDefaultHttpParams();
    	// setParams swaps in this new parameter set, which carries only the two timeouts.
    	HttpParams httpParams = new BasicHttpParams();
        httpParams.setParameter(CoreConnectionPNames.SO_TIMEOUT, 30*1000);
        httpParams.setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 20*1000);
        mHttpClient.setParams(httpParams);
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
