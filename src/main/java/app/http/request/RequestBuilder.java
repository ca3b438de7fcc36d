/*
 * Collects a URL, an integer method code, headers and parameters, then build turns them into a new
 * Apache HttpClient request. Code 1 becomes POST, 2 becomes PUT and any other value becomes GET.
 * addParam sends parameters into a URL-encoded UTF-8 form body for POST and PUT and into the query
 * string otherwise. Each list is created only on first use.
 */
package app.http.request;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.HTTP;

public class RequestBuilder {

    private String url;
    private int method;
    private ArrayList<BasicNameValuePair> formParams;
    private ArrayList<BasicNameValuePair> queryParams;
    private ArrayList<BasicNameValuePair> headers;

    public RequestBuilder(int method, String url) {
        this.url = url;
        this.method = method;
    }

    // only POST (1) and PUT (2) carry a form entity
    public final void addFormParam(String key, String value){
        // Any other method code builds an HttpGet, which cannot carry an entity, so the call fails
        // here instead of at the cast in build.
        if(1 != method && 2 != method)
            throw new IllegalStateException("Entity not suport in current http method");

        if(null == formParams)
            formParams = new ArrayList<BasicNameValuePair>();
        formParams.add(new BasicNameValuePair(key, value));
    }

    /** A form parameter for POST and PUT, a query parameter for the other methods. */
    public final void addParam(String key, String value){
        if(1 == method || 2 == method){
            addFormParam(key, value);
            return;
        }
        if(null == queryParams)
            queryParams = new ArrayList<BasicNameValuePair>();
        queryParams.add(new BasicNameValuePair(key, value));
    }

    public final void addHeader(String key, String value){
        if(null == headers)
            headers = new ArrayList<BasicNameValuePair>();
        headers.add(new BasicNameValuePair(key, value));
    }

    public HttpRequestBase build() throws UnsupportedEncodingException {
        HttpRequestBase request = null;
        switch (method){
            case 1:{
                request = new HttpPost();
                break;
            }
            case 2:{
                request = new HttpPut();
                break;
            }
            default:{
                request = new HttpGet();
                break;
            }
        }
        String urlMixQueryArgs = url;
        if(queryParams != null && !queryParams.isEmpty()){
            boolean hasQuestionMark = false;
            boolean endWithAnd = false;
            StringBuffer query = new StringBuffer();
            if(url.contains("?")){
                hasQuestionMark = true;
            }
            // Example: url "a?x=1" with b=2 and c=3 gives "a?x=1&b=2&c=3"; url "a?" gives
            // "a?b=2&c=3"; url "a" gives "a?b=2&c=3".
            if(hasQuestionMark && !url.endsWith("?"))
                endWithAnd = true;

            for(BasicNameValuePair p : queryParams){
                if(endWithAnd){
                    query.append('&');
                }else{
                    endWithAnd = true;
                }
                // Only values are URL-encoded in UTF-8; names are appended as given, and a null
                // value becomes the text "null".
                query.append(p.getName()+"=");
                query.append(URLEncoder.encode(String.valueOf(p.getValue()), HTTP.UTF_8));
            }

            if(hasQuestionMark){
                urlMixQueryArgs = url+query;
            }else{
                urlMixQueryArgs = url+"?"+query;
            }
        }
        if(null != formParams && !formParams.isEmpty()){
            // The cast holds because form params can only be added for POST or PUT, and both
            // enclose an entity.
            HttpEntityEnclosingRequestBase index = (HttpEntityEnclosingRequestBase)request;
            index.setHeader("Content-Type", "application/x-www-form-urlencoded");
            index.setEntity(new UrlEncodedFormEntity(formParams, HTTP.UTF_8));
        }
        // setHeader replaces any earlier value of the same name, so a later header wins, including
        // over the form Content-Type set above.
        if(null != headers && !headers.isEmpty()){
            for(BasicNameValuePair h: headers)
                request.setHeader(h.getName(), h.getValue());
        }
        // URI.create throws IllegalArgumentException if the combined string is not a valid URI.
        request.setURI(URI.create(urlMixQueryArgs));

        return request;
    }
}
