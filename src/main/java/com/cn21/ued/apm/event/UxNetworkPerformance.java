/*
 * Collects the details of one network request through report setters and timing marks. On success
 * or failure it passes all of them, as strings, to UEDAgent.networkReport. hitRequestStart must
 * run first, because connect time, first-byte time and the total are measured as milliseconds
 * since startTime; without it they count from 0, the epoch. Text fields default to empty strings
 * and numbers to 0, so unreported values are sent as "" or "0".
 */
package com.cn21.ued.apm.event;

import com.cn21.ued.apm.util.UEDAgent;

/**
 * Timings and details of one network request. The hit* methods mark its moments; the request's
 * end (success or failure) hands the whole record to the agent's journal.
 */
public class UxNetworkPerformance {
    private final String url;
    private final String method;
    private String requestId = "";
    private String parameters = "";
    private String contentType = "";
    private String personalityLog = "";
    private String serverErrorCode = "";
    private String serverErrorMsg = "";
    private int connectTimeout;
    private long sentBytes;
    private long startTime;
    private long connectTime;
    private long firstByteTime;

    public UxNetworkPerformance(String url, String method) {
        this.url = url;
        this.method = method;
    }

    public void reportAppRequestId(String id) {
        requestId = id;
    }

    public void reportConnectTimeout(int timeout) {
        connectTimeout = timeout;
    }

    public void reportRequestParameters(String params) {
        parameters = params;
    }

    public void reportSendDataBytes(long bytes) {
        sentBytes = bytes;
    }

    public void reportContentType(String type) {
        contentType = type;
    }

    public void reportPersonalityLog(String log) {
        personalityLog = log;
    }

    public void reportServerCustomError(String code, String msg) {
        serverErrorCode = code;
        serverErrorMsg = msg;
    }

    public void hitRequestStart() {
        startTime = System.currentTimeMillis();
    }

    /**
     * Stored as a duration, not a timestamp: starting at 1000 and calling at 1250 gives 250.
     */
    public void hitConnectFinished() {
        connectTime = System.currentTimeMillis() - startTime;
    }

    public void hitRecievedFirstByte() {
        firstByteTime = System.currentTimeMillis() - startTime;
    }

    /**
     * On success, the status and byte count become decimal text and the error text is empty.
     */
    public void hitRequestSuccessEnd(int statusCode, long receivedBytes) {
        end(String.valueOf(statusCode), String.valueOf(receivedBytes), "");
    }

    /**
     * On failure, the status is empty, the received bytes are "0", and the error is the
     * exception's toString, or empty for null.
     */
    public void hitRequestFailedEnd(Exception e) {
        end("", "0", e == null ? "" : e.toString());
    }

    /**
     * The total time is taken when this runs. Each end call sends its own report, so calling both
     * end methods, or one twice, reports more than once.
     */
    private void end(String status, String received, String error) {
        UEDAgent.networkReport(url, method, requestId, String.valueOf(connectTimeout), parameters,
                String.valueOf(sentBytes), contentType, String.valueOf(connectTime), String.valueOf(firstByteTime),
                String.valueOf(System.currentTimeMillis() - startTime), status, received, serverErrorCode,
                serverErrorMsg, error, personalityLog);
    }
}
