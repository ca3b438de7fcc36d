/*
 * Sends HTTP requests through Apache HttpClient and can route them through a gateway. For the
 * gateway, the real URL, method, content type, headers and form body are turned into JSON,
 * AES-encrypted, Base64-encoded, signed, and posted as form parameters to actionUrl. Callers call
 * setupRequestParam first, then addFormParam and addHeader, which write to both the builder and
 * the body/header maps that the gateway payload is built from. send gives each request a fresh ID,
 * records statistics, and swaps the in-flight request under the instance lock so abortAgent or
 * cancellation can stop it. Gateway responses are JSON envelopes whose data field is decrypted
 * before parsing.
 */
package com.cn21.android.agent;

import android.text.TextUtils;
import android.util.Log;

import com.cn21.android.agent.data.GateWayData;
import com.cn21.android.utils.JsonUtils;
import com.cn21.msclib.Helper;
import com.cn21.ued.apm.event.UxNetworkPerformance;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.log.AppStatistic;
import com.google.gson.Gson;
import app.crypto.AesCipher;
import app.crypto.Base64Codec;
import app.flowcontrol.ProxyFlowControl;
import app.http.request.BaseRequest;
import app.http.request.RequestBuilder;

import java.io.IOException;
import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CancellationException;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

public class HttpClientProxyAgent extends BaseRequest {

    /**
     * Milliseconds, applied in setDefaultHttpParams as the connect and socket-read timeouts.
     */
    public static final int CONNECTION_TIMEOUT = 10000;
    public static final int READ_TIMEOUT = 20000;
    public static final String X_HEADER_REQUEST_ID = "X-Request-ID";

    private boolean mEnableDebugLog = false;
    /**
     * Each send replaces it, and the status, content-type and response statistics are recorded
     * against it.
     */
    public UxNetworkPerformance uxNetworkInstance;
    public String requestId = "";
    /**
     * Counts the characters of the last response body read as a string, not its bytes.
     */
    public long msgBytes = 0;

    /**
     * Gives 32 hex characters: a random UUID with its four dashes removed.
     */
    public static String getRequestID() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    // 网关参数
    public String actionUrl = "https://api.gateway-host.example/gateWay/dispatch/index";
    /**
     * setupRequestParam ANDs this with the app-wide gateway flag, so once false on an instance it
     * stays false there.
     */
    public boolean useGateway = true;
    /**
     * The master secret is the AES key for both the request payload and the response data. The key
     * and secret only feed the MD5 signature.
     */
    public String gateWayKey = new String(Helper.sac722());//com.cn21.msclib.Helper.sac722()
    public String gateWaySecret = new String(Helper.saf8ff());//com.cn21.msclib.Helper.saf8ff()
    public String gateWayMasterSecret = new String(Helper.sa31d5());//com.cn21.msclib.Helper.sa31d5()
    public String url = "";
    /**
     * 1 is POST, 2 is PUT, and any other value is described to the gateway as GET.
     */
    public int method = 1;
    public String contentType = "application/x-www-form-urlencoded";
    /**
     * The gateway payload is built only from these maps, so a parameter added to the builder
     * directly reaches the direct path but not the gateway path.
     */
    public Map<String, String> body;
    public Map<String, String> header;


    public void abortAgent() {
        if (mHttpRequest != null) {
            mHttpRequest.abort();
            mHttpRequest = null;
        }
    }

    /**
     * A repeated key overwrites the earlier value in body.
     */
    public void addFormParam(RequestBuilder builder, String key, String value) {
        builder.addParam(key, value);
        if (body == null) {
            body = new HashMap<>();
        }
        body.put(key, value);
    }

    public void addHeader(RequestBuilder builder, String key, String value) {
        builder.addHeader(key, value);
        if (header == null) {
            header = new HashMap<>();
        }
        header.put(key, value);
    }

    protected void debugLog(String tag, String msg) {
        if (mEnableDebugLog) {
            Log.d(tag, msg);
        }
    }

    @Override
    public int getStatusCode(HttpResponse httpResponse) {
        int status = super.getStatusCode(httpResponse);
        AppStatistic.recordStatusCode(uxNetworkInstance);
        return status;
    }

    public String parseObjectFromInputStream(HttpResponse httpResponse) {
        try {
            Gson jsonParser = new Gson();
            HttpEntity httpEntity = httpResponse.getEntity();
            Header contentType = httpEntity.getContentType();
            // A response without a Content-Type header is recorded as an empty string.
            String dataType = contentType != null ? contentType.getValue() : "";
            AppStatistic.recordContentType(uxNetworkInstance, dataType);
            String msgContent = EntityUtils.toString(httpEntity);
            msgBytes = (msgContent != null) ? msgContent.length() : 0;
            // 判断是否走网关流程
            if (!useGateway) {
                return msgContent;
            }
            GateWayData gateWayData = jsonParser.fromJson(msgContent, GateWayData.class);
            // Anything other than code 200 with non-empty data yields null.
            if (gateWayData == null || gateWayData.code != 200 || TextUtils.isEmpty(gateWayData.data)) {
                return null;
            }
            // Uses the same master secret and transformation that setupGateWayParam uses to
            // encrypt the request.
            byte[] decryptData = AesCipher.decrypt(gateWayData.data, gateWayMasterSecret, "", "AES/ECB/PKCS7Padding");
            String dataJson = new String(decryptData, "UTF-8");
            debugLog("upload_test", "url : " + url + "  dataJson : " + dataJson);
            return dataJson;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Follows the same steps as parseObjectFromInputStream, but parses the plain or decrypted JSON
     * into tClass.
     */
    public <T> T parseObjectFromInputStreamByGson(HttpResponse httpResponse, Class<T> tClass) {
        try {
            Gson jsonParser = new Gson();
            HttpEntity httpEntity = httpResponse.getEntity();
            Header contentType = httpEntity.getContentType();
            AppStatistic.recordContentType(uxNetworkInstance, contentType != null ? contentType.getValue() : "");
            String msgContent = EntityUtils.toString(httpEntity);
            msgBytes = (msgContent != null) ? msgContent.length() : 0;
            // 判断是否走网关流程
            if (useGateway) {
                GateWayData gateWayData = jsonParser.fromJson(msgContent, GateWayData.class);
                if (gateWayData == null || gateWayData.code != 200 || TextUtils.isEmpty(gateWayData.data)) {
                    return null;
                }
                byte[] decryptData = AesCipher.decrypt(gateWayData.data, gateWayMasterSecret, "", "AES/ECB/PKCS7Padding");
                String dataJson = new String(decryptData, "UTF-8");
                debugLog("upload_test", "url : " + url + "  dataJson : " + dataJson);
                return jsonParser.fromJson(dataJson, tClass);
            }

            return jsonParser.fromJson(msgContent, tClass);
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    protected HttpResponse send(RequestBuilder builder) throws IOException, CancellationException {

        HttpRequestBase httpRequest;
        // A new ID for each call. It also goes into header, so on the gateway path it travels
        // inside the encrypted payload rather than as a real HTTP header.
        requestId = getRequestID();
        addHeader(builder, X_HEADER_REQUEST_ID, requestId);

        //如果动态开关处于关闭状态，则不走网关，否则根据不同接口实际配置走或不走网关流程
        if (!useGateway) {
            httpRequest = builder.build();
        } else {
            // The gateway path leaves the caller's builder unused: the new request to actionUrl
            // carries only the signed gateway parameters.
            RequestBuilder setupRequestBuilder = new RequestBuilder(method, actionUrl);
            setupGateWayParam(setupRequestBuilder);
            httpRequest = setupRequestBuilder.build();
        }
        // The cancellation check and the swap of mHttpRequest happen together under the lock, and
        // any request still held is aborted first.
        synchronized (this) {
            if (mbCancelled) {
                throw new CancellationException();
            }
            if (mHttpRequest != null) {
                mHttpRequest.abort();
            }
            mHttpRequest = httpRequest;
            if (mHttpClient == null) {
                mHttpClient = new DefaultHttpClient();
            }
            // Statistics use the URI actually sent, which on the gateway path is actionUrl, not
            // url.
            uxNetworkInstance = new UxNetworkPerformance(httpRequest.getURI().toURL().toString(), httpRequest.getMethod());
            debugLog("upload_test", "HttpResponse send new uxNetworkInstance useGateway : " + useGateway + " url : " + url);
            AppStatistic.startRequest(uxNetworkInstance, requestId, CONNECTION_TIMEOUT);
        }

        ProxyFlowControl.applyProxyToClient(mHttpClient, mHttpRequest);

        HttpResponse response;
        try {
            // Runs outside the lock, so other synchronized code on this instance is not held up
            // while the request waits.
            response = mHttpClient.execute(mHttpRequest);
            AppStatistic.recordResponse(uxNetworkInstance);
        } catch (Exception e) {
            ProxyFlowControl.reportTraffic("HttpClient.execute过程异常", "requesturi:" + httpRequest.getURI() + ", Exception: " + e.getMessage());
            e.printStackTrace();
            // Aborting a request makes execute throw, so a failure after cancellation is reported
            // as CancellationException rather than IOException.
            if (mbCancelled) {
                throw new CancellationException();
            }
            // Only the message is kept; the original exception type and cause are not passed on.
            throw new IOException(e.getMessage());
        }
        return response;
    }

    @Override
    protected void setDefaultHttpParams() {
        super.setDefaultHttpParams();

        // setParams installs a new params object holding just these two timeouts, so values the
        // base call set on the previous params object no longer apply.
        HttpParams params = new BasicHttpParams();
        params.setParameter("http.socket.timeout", READ_TIMEOUT);
        params.setParameter("http.connection.timeout", CONNECTION_TIMEOUT);
        mHttpClient.setParams(params);
    }

    /**
     * 网关流程 构造请求参数
     */
    protected void setupGateWayParam(RequestBuilder builder) {
        // Milliseconds as a decimal string. The same value is both sent and signed.
        String timeStamp = System.currentTimeMillis() + "";
        ReqParam reqParam = new ReqParam();
        reqParam.url = url;
        if (method == 1) {
            reqParam.method = "post";
        } else if (method == 2) {
            reqParam.method = "put";
        } else {
            reqParam.method = "get";
        }
        reqParam.contentType = contentType;
        reqParam.header = header;
        reqParam.body = body;
        String reqParamJsonStr = JsonUtils.toJson(reqParam);
        // The JSON holds url, method name, contentType, header and body. It is encrypted, then
        // Base64-encoded so it can travel as a form value.
        byte[] paramsEncryptData = AesCipher.encrypt(reqParamJsonStr, gateWayMasterSecret, "", "AES/ECB/PKCS7Padding");
        String paras = Base64Codec.encode(paramsEncryptData);

        // MD5 hex of key, "android", paras, "1.0", timeStamp and secret, joined in that order with
        // no separators. The same literals are sent below, so changing one requires changing the
        // other.
        String sign = DigestUtils.md5Hex(gateWayKey + "android" + paras + "1.0" + timeStamp + gateWaySecret);
        //debug
        debugLog("upload_test", "reqParamJsonStr : " + reqParamJsonStr);
        //debug
        debugLog("upload_test", "appKey : " + gateWayKey + "  clientType : android  version : 1.0  timeStamp : " + timeStamp + "  sign : " + sign);
        //debug
        debugLog("upload_test", "paras : " + paras);
        builder.addParam("appKey", gateWayKey);
        builder.addParam("clientType", "android");
        builder.addParam("version", "1.0");
        builder.addParam("timeStamp", timeStamp);
        builder.addParam("sign", sign);
        builder.addParam("paras", paras);
    }

    /**
     * 网关流程 构造请求参数
     */
    public RequestBuilder setupRequestParam(int method, String url) {
        // Fresh body and header maps keep values from an earlier request on this instance out of
        // the next gateway payload. This is why setupRequestParam must come before addFormParam
        // and addHeader.
        useGateway &= Mail189App.gatewayEnabled;
        this.url = url;
        this.method = method;
        body = new HashMap<>();
        header = new HashMap<>();
        return new RequestBuilder(method, url);
    }

    /**
     * Overload taking a Type, for generic targets such as lists; otherwise it works like the Class
     * version.
     */
    public <T> T parseObjectFromInputStreamByGson(HttpResponse httpResponse, Type type) {
        try {
            Gson jsonParser = new Gson();
            HttpEntity httpEntity = httpResponse.getEntity();
            Header contentType = httpEntity.getContentType();
            AppStatistic.recordContentType(uxNetworkInstance, contentType != null ? contentType.getValue() : "");
            String msgContent = EntityUtils.toString(httpEntity);
            msgBytes = (msgContent != null) ? msgContent.length() : 0;
            // 判断是否走网关流程
            if (useGateway) {
                GateWayData gateWayData = jsonParser.fromJson(msgContent, GateWayData.class);
                if (gateWayData == null || gateWayData.code != 200 || TextUtils.isEmpty(gateWayData.data)) {
                    return null;
                }
                byte[] decryptData = AesCipher.decrypt(gateWayData.data, gateWayMasterSecret, "", "AES/ECB/PKCS7Padding");
                String dataJson = new String(decryptData, "UTF-8");
                debugLog("upload_test", "url : " + url + "  dataJson : " + dataJson);
                return jsonParser.fromJson(dataJson, type);
            }
            return jsonParser.fromJson(msgContent, type);
        } catch (Exception e) {
            return null;
        }
    }
}
