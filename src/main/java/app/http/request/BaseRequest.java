package app.http.request;

import java.io.IOException;
import java.util.concurrent.CancellationException;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Base of the app's HTTP clients: one client, one request at a time. cancel() aborts the request
 * in flight, and a cancelled agent throws CancellationException from send() until reset().
 */
public abstract class BaseRequest {
    protected static final int DEFAULT_TIMEOUT = 30000;

    protected DefaultHttpClient mHttpClient;
    protected HttpRequestBase mHttpRequest;
    protected volatile boolean mbCancelled;

    protected BaseRequest() {
        mHttpClient = new DefaultHttpClient();
        setDefaultHttpParams();
    }

    /** Connection and read timeouts of the client; subclasses may set their own after this. */
    protected void setDefaultHttpParams() {
        if (mHttpClient == null) {
            mHttpClient = new DefaultHttpClient();
        }
        HttpParams params = mHttpClient.getParams();
        HttpConnectionParams.setConnectionTimeout(params, DEFAULT_TIMEOUT);
        HttpConnectionParams.setSoTimeout(params, DEFAULT_TIMEOUT);
    }

    /** Builds and runs the request; the previous one of this agent is aborted. */
    protected HttpResponse send(RequestBuilder builder) throws IOException, CancellationException {
        HttpRequestBase request = builder.build();
        synchronized (this) {
            if (mbCancelled) {
                throw new CancellationException();
            }
            if (mHttpRequest != null) {
                mHttpRequest.abort();
            }
            mHttpRequest = request;
            if (mHttpClient == null) {
                mHttpClient = new DefaultHttpClient();
            }
        }
        try {
            return mHttpClient.execute(request);
        } catch (IOException e) {
            if (mbCancelled) {
                throw new CancellationException();
            }
            throw e;
        }
    }

    public int getStatusCode(HttpResponse response) {
        return response == null || response.getStatusLine() == null ? -1 : response.getStatusLine().getStatusCode();
    }

    /** Reads the rest of the response body so the connection can be reused. */
    protected void releaseRequest(HttpResponse response) {
        if (response == null) {
            return;
        }
        HttpEntity entity = response.getEntity();
        if (entity != null) {
            try {
                entity.consumeContent();
            } catch (IOException e) {
                abortRequest();
            }
        }
    }

    private synchronized void abortRequest() {
        if (mHttpRequest != null) {
            mHttpRequest.abort();
            mHttpRequest = null;
        }
    }

    /** Makes a cancelled agent usable again. */
    public synchronized void reset() {
        mbCancelled = false;
    }

    /** Stops the request in flight; later sends throw CancellationException until reset(). */
    public void cancel() {
        mbCancelled = true;
        abortRequest();
    }

    public boolean isCancelled() {
        return mbCancelled;
    }
}
