/*
 * Holds one HTTP transaction while it runs. The start time is fixed when the object is created,
 * setters fill in details as they become known, and complete stamps the end time once.
 * getTransactionData turns the state into an immutable HttpTransactionData, with totalTime
 * computed as end minus start.
 */
package com.cn21.ued.apm.instrumentation;

import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.data.http.HttpTransactionData;

/**
 * One HTTP request as HttpInstrumenter sees it pass: started when made, complete once its
 * response or error has been recorded.
 */
public class HttpTransactionState {
    private final long startTime = System.currentTimeMillis();
    private String url;
    private String httpMethod;
    private String connectionTimeout;
    private int statusCode;
    private int errorCode;
    private long bytesReceived;
    /**
     * 0 means still running; both isComplete and complete rely on that.
     */
    private long endTime;

    public void setUrl(String url) {
        this.url = url;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }

    public void setConnectionTimeout(String connectionTimeout) {
        this.connectionTimeout = connectionTimeout;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

    public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setBytesReceived(long bytesReceived) {
        this.bytesReceived = bytesReceived;
    }

    public boolean isComplete() {
        return endTime != 0;
    }

    public void complete() {
        // Only the first call counts, so a later response or error does not stretch the duration.
        if (endTime == 0)
            endTime = System.currentTimeMillis();
    }

    public HttpTransactionData getTransactionData() {
        // An unfinished transaction reports the time elapsed so far: started at 5000 and read at
        // 5300 gives 300.
        long end = endTime != 0 ? endTime : System.currentTimeMillis();
        // The network type slot is filled from UedApplicaionData.currentPage as it stands at the
        // moment of this call.
        return new HttpTransactionData(startTime, url, httpMethod, connectionTimeout, UedApplicaionData.currentPage,
                statusCode, errorCode, end - startTime, bytesReceived);
    }
}
