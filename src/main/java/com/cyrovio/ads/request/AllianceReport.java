package com.cyrovio.ads.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.util.DeviceUtil;

import java.util.Map;

import org.json.JSONObject;

/**
 * Reports an event of a platform's ad to the ad server (fixed/app/allianceReport.do: the request
 * id, the event's data and the arrangement answer it belongs to, sent with that answer's headers)
 * and calls the event's monitoring urls. The result goes to the handler as what 2 with "status";
 * a failed report also carries its "data" so that it can be sent again.
 */
public class AllianceReport extends BaseRequest {
    private String requestId;
    private JSONObject responseJson;
    private Map<String, String> headers;
    private String data;
    private String[] urls;

    public AllianceReport(Context context, Handler handler) {
        super(context, handler);
    }

    public AllianceReport setRequestId(String requestId) {
        this.requestId = requestId;
        return this;
    }

    public AllianceReport setResponseJson(JSONObject responseJson) {
        this.responseJson = responseJson;
        return this;
    }

    public AllianceReport setHeaders(Map<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /** The event to report: its data for the ad server and the urls that monitor it. */
    public void addEvent(String data, String[] urls) {
        this.data = data;
        this.urls = urls;
    }

    @Override
    protected int getRequestType() {
        return 2;
    }

    @Override
    public void run() {
        if (!DeviceUtil.isNetworkConnected(context)) {
            fail(-2, "network unavailable");
            return;
        }
        if (urls != null) {
            for (String url : urls) {
                if (!TextUtils.isEmpty(url) && !HttpClient2.postForStatus(url, null, headers))
                    LogUtil.log("联盟广告监控地址访问失败：" + url);
            }
        }
        if (TextUtils.isEmpty(data)) {
            onSuccess();
            return;
        }
        try {
            JSONObject params = new JSONObject();
            params.put("requestId", requestId);
            params.put("data", data);
            if (responseJson != null)
                params.put("response", responseJson);
            String result = HttpClient2.post(serverUrl() + "fixed/app/allianceReport.do", encodeParams(params.toString()), headers);
            int ret = result == null ? -1 : new JSONObject(result).optInt("ret", -1);
            if (ret == 1)
                onSuccess();
            else
                fail(ret, result == null ? "其他错误" : new JSONObject(result).optString("msg"));
        } catch (Exception e) {
            fail(-1, e.getMessage());
        }
    }

    private void fail(int status, String description) {
        Bundle bundle = new Bundle();
        bundle.putInt("status", status);
        bundle.putString("description", description);
        bundle.putString("data", data);
        deliver(bundle);
    }
}
