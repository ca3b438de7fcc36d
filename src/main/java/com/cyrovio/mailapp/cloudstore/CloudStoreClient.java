/*
 * Asks the server to store one attachment of a message in the user's cloud space, and turns a
 * failed reply into an exception. saveAttachmentToCloud builds the query parameters and an MD5
 * key. executeRequest posts them through the shared DefaultHttpClient and returns the body for 2xx
 * and 3xx replies, and parseResponse hands that body to ResponseParser, which throws on a non-zero
 * error code. cancel() may run on another thread and aborts whichever request currentRequest
 * holds. closeResponse runs after each request to clear that field. The constructor calls
 * setAccount, so a configured client exists before the first request.
 */
package com.cyrovio.mailapp.cloudstore;

import android.net.Uri;

import com.cyrovio.mailapp.cloudstore.response.ResponseParser;
import com.cyrovio.mailapp.ecloudstore.exception.ECloudStoreException;
import com.fsck.k9.helper.StringHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.SAXException;

public class CloudStoreClient {
	
	/**
	 * Built by ensureClient when missing or after a cancel; parameters of the previous client are
	 * copied into the new one.
	 */
	private DefaultHttpClient httpClient;
	
	/**
	 * The request in flight, or null. It is written and read under the object lock, so cancel()
	 * and closeResponse() on another thread can take it and abort it.
	 */
	private HttpRequestBase currentRequest;
	
	/**
	 * Set by cancel(). While it is true, executeRequest throws CancellationException, and only
	 * ensureClient sets it back to false.
	 */
	private boolean cancelled = false;
	
    private String baseUrl = "https://mail.example/webmail/";
    
    /**
     * Local part of the account address, the text before the first "@".
     */
    private String accountName;
	
	public CloudStoreClient(String account) {
		setAccount(account);
	}
	
	/**
	 * 转存附件到云端
	 * @throws IOException 
	 * @throws ECloudStoreException 
	 */
	public void saveAttachmentToCloud(String mid,long internalDate,String subject,int partId,long folderId) throws ECloudStoreException, IOException, CancellationException {
        // The same timestamp goes into the query and into the key, so the server can recompute the
        // key from the parameters it receives.
        long timestamp = System.currentTimeMillis();
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>(4);
        // String values are Uri-encoded here because executeRequest joins names and values into
        // the URL as they are. The numeric values need no encoding.
        params.add(new BasicNameValuePair("account", Uri.encode(accountName)));
        params.add(new BasicNameValuePair("subject", Uri.encode(subject)));
        params.add(new BasicNameValuePair("internalDate", String.valueOf(internalDate)));
        params.add(new BasicNameValuePair("mid", Uri.encode(mid)));
        params.add(new BasicNameValuePair("folderId", String.valueOf(folderId)));
        params.add(new BasicNameValuePair("partId", String.valueOf(partId)));
        params.add(new BasicNameValuePair("timestamp", String.valueOf(timestamp)));

        // md5 digest
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // A missing MD5 provider is reported as an IOException, a type this method already
            // declares.
            throw new IOException(e.getMessage());
        }
        
        // The key is MD5 over accountName + mid + timestamp, or over accountName + internalDate +
        // timestamp when mid is blank. It uses the raw, unencoded strings in the platform
        // default charset.
        if(!StringHelper.isBlank(mid)){
        	md.update((accountName + mid + String.valueOf(timestamp)).getBytes());
        }else{
        	md.update((accountName + internalDate + String.valueOf(timestamp)).getBytes());
        }
        byte[] digest = md.digest();
 
        // hex string
        char[] result = new char[digest.length * 2];
        int k = 0;
        for (int i = 0; i < digest.length; i++) {
            byte b = digest[i];
            // The byte is widened to int with its sign before the shift, so the mask is needed.
            // For example, 0xA3 becomes 0xFFFFFFA3, the shift gives 0x0FFFFFFA, and the mask
            // leaves 0xA, which is 'a'; the next line adds '3'.
            result[k++] = HEX_DIGITS[b >>> 4 & 0x0f];
            result[k++] = HEX_DIGITS[b & 0x0f];
        }
        String key = new String(result);
        params.add(new BasicNameValuePair("key", key));

        InputStream responseStream = null;
		try {
            // request
            responseStream = executeRequest(0, baseUrl + "saveAttachToCloud.do", params);
            if (responseStream != null) {
            	// A 2xx or 3xx body can still carry a non-zero errorcode, which ResponseParser
            	// turns into ECloudStoreException.
            	parseResponse(responseStream);
            }
		} finally { // DO NOT forget close the stream!
			// Runs even when the request or parsing throws. It closes the body, then clears and
			// aborts currentRequest so the connection is released.
			closeResponse(responseStream);
		}
	}
	
	public void setAccount(String account){
        // A null or empty account is rejected before any field changes.
        if (account == null || account.length() == 0) {
            throw new IllegalArgumentException("Account is empty!");
        }
        this.accountName = account;
        if (this.accountName.contains("@")) {
            // Keeps only the text before the first "@", so "user@host" becomes "user".
            this.accountName = this.accountName.split("@")[0];
        }
        ensureClient();  //client必须存在，不然之后setParam等操作会出现空指针
    }
	
	protected void ensureClient() {
        // A client is also rebuilt after a cancel, because its request was aborted. The old
        // client's HTTP parameters are copied first so they carry over.
        if (this.cancelled || this.httpClient == null) { // reset httpclient
            HttpParams params = null;
            if (this.httpClient != null) {
                params = this.httpClient.getParams().copy();
            }
            // Sets cancelled and aborts any request in flight on the old client. The flag is
            // cleared again below once the new client is in place.
            cancel();
            if (params != null) {
            	this.httpClient = new DefaultHttpClient(params);
            } else {
            	this.httpClient = new DefaultHttpClient();
            }
            // The timeouts are applied to each new client, overriding the same keys in any copied
            // parameters.
            configureClient(this.httpClient);
            this.cancelled = false;
        }
    }
	
	private void configureClient(DefaultHttpClient client) {
        HttpParams params = client.getParams();
        // 15 s to connect and 30 s of socket inactivity, both given in milliseconds.
        params.setIntParameter(HttpConnectionParams.CONNECTION_TIMEOUT, 15000);
        params.setIntParameter(HttpConnectionParams.SO_TIMEOUT, 30000);
    }

    public void cancel() {
        HttpRequestBase request;
        // The flag and the request are taken under the lock, and abort() is called after the lock
        // is released.
        synchronized (this) {
            this.cancelled = true;
            request = this.currentRequest;
        }
        if (request != null) {
            request.abort();
        }
    }
	
	private void closeResponse(InputStream stream) {
        if (stream != null) {
            // A failure to close is ignored, because the request is aborted below anyway.
            try {
                stream.close();
            } catch (IOException e) {}
        }
        HttpRequestBase request;
        synchronized (this) {
            request = currentRequest;
            // Clearing the field means a later cancel() finds nothing left to abort from this
            // request.
            currentRequest = null;
        }
        if (request != null) {
            request.abort();
        }
    }

	/**
	 * 从流中解析、并且抛出错误
 	 */
	protected void parseResponse(InputStream input) throws IOException {
        try {
            // A null body is an error here. saveAttachmentToCloud skips this call for null, but
            // the 4xx path in executeRequest does not.
            if (input == null) {
                throw new IOException(" No response content!");
            }
            ResponseParser responseParser = new ResponseParser();
            responseParser.parse2(input);
        } catch (ParserConfigurationException e) {
            // Parser setup errors and XML syntax errors are rethrown as IOException with the same
            // message. Other exceptions from the parser pass through unchanged.
            throw new IOException(e.getMessage());
        } catch (SAXException e) {
            throw new IOException(e.getMessage());
        }
    }
	
	/**
	 * execute request
	 * @param api
	 * @param url
	 * @param params
	 * @return  InputStream : the response body for 2xx and 3xx replies, null if there is none.
	 * @throws ECloudStoreException
	 * @throws IOException
	 * @throws CancellationException 
	 */
	protected InputStream executeRequest (int api, String url, ArrayList<NameValuePair> params) throws ECloudStoreException, IOException, CancellationException {
        // The cancel check and the creation of the request form one locked step. A cancel() made
        // earlier throws here, and one made later finds this request to abort.
        synchronized (this) {
            if (cancelled) {
                throw new CancellationException();
            }
            this.currentRequest = new HttpPost();
        }
        currentRequest.setHeader("Content-Type", "text/xml; charset=utf-8");
        // The parameters travel in the URL query string; the POST itself gets no body here.
        if (!params.isEmpty()) {
            StringBuffer queryString = new StringBuffer();
            boolean first = true;
            for (NameValuePair param : params) {
                if (first) {
                    first = false;
                } else {
                    queryString.append('&');
                }
                // Names and values are joined as given. For example, [account=a, timestamp=5]
                // gives "?account=a&timestamp=5".
                queryString.append(param.getName() + "=");
                queryString.append(param.getValue());
            }
            url = url + "?" + queryString;
        }
        // URI.create throws IllegalArgumentException if the joined URL has characters that are not
        // allowed in a URI, which is why callers encode the values first.
        currentRequest.setURI(URI.create(url));
    
        synchronized (this) {
            // A fallback client made here gets no timeouts from configureClient.
            if (this.httpClient == null) {
            	this.httpClient = new DefaultHttpClient();
            }
        }
        // Catches a cancel() made while the URL was being built.
        if (cancelled) {
            throw new CancellationException();
        }
        HttpResponse httpResponse;
        try {
            // If execute throws IllegalStateException, it is reported as CancellationException
            // when cancel() has run, and rethrown otherwise.
            httpResponse = this.httpClient.execute(currentRequest);
        } catch (IllegalStateException e) {
        	e.printStackTrace();
            if (cancelled) {
                throw new CancellationException();
            } else {
                throw e;
            }
        }
        StatusLine status = httpResponse.getStatusLine();
        if (status != null) {
            int statusCode = status.getStatusCode();
            HttpEntity entity = httpResponse.getEntity();
            InputStream stream = null;
            if (entity != null) {
                stream = entity.getContent();
            }
            try {
                // Status codes 200 to 399 return the body to the caller, who closes it through
                // closeResponse. For example, 302 returns its body.
                if (statusCode >= HttpStatus.SC_OK && statusCode < HttpStatus.SC_BAD_REQUEST) {//2xx
                    return stream;
                }
                // Status 500 and above fail at once, without reading the body.
                if (statusCode >= HttpStatus.SC_INTERNAL_SERVER_ERROR) {
                	throw new ECloudStoreException(-2, "转存操作失败");
                }
                // error: the body carries the error code
                parseResponse(stream);
                if (entity != null) {
                    entity.consumeContent();
                }
                throw new ECloudStoreException(-2, "转存操作失败");
            } catch (Throwable e) {
                // Any failure clears and aborts currentRequest before the exception is rethrown.
                closeResponse(null);
                throw e;
            }
        } else {
            // A reply without a status line yields null, the same as a reply with no body.
            return null;
        }
    }
	
	/**
	 * Lowercase hex digits, indexed by nibble value 0 to 15.
	 */
	private static final char[] HEX_DIGITS = {'0', '1', '2', '3', '4', '5', '6',
        '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };
}
