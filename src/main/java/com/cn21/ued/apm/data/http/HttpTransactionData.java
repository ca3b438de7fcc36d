package com.cn21.ued.apm.data.http;

/**
 * What the APM agent keeps of one HTTP request: when it started, its url, method and connection
 * timeout, the network it went over, its status or error code, how long it took and how many bytes
 * came back.
 */
public class HttpTransactionData {
    private final long timestamp;
    private final String url;
    private final String httpMethod;
    private final String connectionTimeout;
    private final String networkType;
    private final int statusCode;
    private final int errorCode;
    private final long totalTime;
    private final long bytesReceived;

    public HttpTransactionData(long timestamp, String url, String httpMethod, String connectionTimeout, String networkType,
            int statusCode, int errorCode, long totalTime, long bytesReceived) {
        this.timestamp = timestamp;
        this.url = url;
        this.httpMethod = httpMethod;
        this.connectionTimeout = connectionTimeout;
        this.networkType = networkType;
        this.statusCode = statusCode;
        this.errorCode = errorCode;
        this.totalTime = totalTime;
        this.bytesReceived = bytesReceived;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public String getUrl() {
        return url;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public String getConnectionTimeout() {
        return connectionTimeout;
    }

    public String getNetworkType() {
        return networkType;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public long getTotalTime() {
        return totalTime;
    }

    public long getBytesReceived() {
        return bytesReceived;
    }
}
