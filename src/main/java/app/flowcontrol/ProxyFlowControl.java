/*
 * Wraps ICGProxyManager so the mail client can send sockets and Apache HttpClient requests through
 * a directed-traffic proxy without its exceptions escaping. Each public call catches any
 * exception, passes a description to the report listener through reportError, and returns a
 * fallback value: false, null, or a small JSON string. One lazily created ProxyState holds the
 * current order id and status plus the stopRequired and resumeRequired flags. describeErrorCode
 * sets those flags on error code 10006. The next successful setup through getProxySocket2,
 * applyProxyWithHost or applyProxyToClient clears them.
 */
package app.flowcontrol;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cn21.android.k9ext.MailApp;
import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.flowcon.model.ProxyData;
import com.cn21.flowcon.sdk.ICGProxyException;
import com.cn21.flowcon.sdk.ICGProxyManager;
import com.fsck.k9.K9;

import java.net.Socket;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.params.ConnRoutePNames;

public class ProxyFlowControl {
    // - debug函数是否启动
    public static boolean debugEnabled = false;
    /**
     * Shared order and flag record, read only through getState, which creates it on first use so
     * callers never see null.
     */
    private static ProxyState state;
    private static AtomicInteger orderSemaphore = new AtomicInteger(0);
    /**
     * Written while holding the class lock, and read by the static synchronized isInitialized,
     * which holds the same monitor, so a write on one thread is seen on another.
     */
    private static boolean initialized = false;

    /**
     * Mutable holder for the current order and the recovery flags; every caller reaches the same
     * instance through getState.
     */
    public static class ProxyState {
        public String orderId;
        public int orderState;
        public int trafficUp = 0;
        public int trafficDown = 0;
        public boolean stopRequired = false;
        public boolean resumeRequired = false;

        public void setOrder(String orderId, int orderState) {
            this.orderId = orderId;
            this.orderState = orderState;
        }

        public void setTraffic(int trafficUp, int trafficDown) {
            this.trafficUp = trafficUp;
            this.trafficDown = trafficDown;
        }

        /**
         * Adds to the existing counters, while setTraffic overwrites them; e.g. 100/200 followed
         * by addTraffic(10, 20) gives 110/220.
         */
        public void addTraffic(int trafficUp, int trafficDown) {
            this.trafficUp += trafficUp;
            this.trafficDown += trafficDown;
        }

        public void setResumeRequired(boolean resumeRequired) {
            this.resumeRequired = resumeRequired;
        }

        public void setStopRequired(boolean stopRequired) {
            this.stopRequired = stopRequired;
        }
    }

    /**
     * Each message goes to logcat under the tag ProxyTest and is also appended as a line to the
     * file through ProxyLogger.
     */
    public static void logDebug(String message) {
        if (debugEnabled) {
            Log.d("ProxyTest", message);
            ProxyLogger.getInstance().writeLog(message);
        }
    }

    /**
     * Every failure path ends here: the three strings are logged joined by commas, then passed
     * unchanged to the mail report listener as state, message and data.
     */
    public static void reportError(String state, String msg, String data) {
        logDebug("-->" + state + ", " + msg + ", " + data);
        MailComponents.getInstance().getReportProvider().getReportListener().onMailReport(state, msg, data);
    }

    /**
     * initialized becomes true only if ICGProxyManager.init returns without throwing; on an
     * exception it keeps its previous value and the error is reported with the stored order state.
     */
    public static void initProxy(Context context, String cid, String ckey, int version, int mode, boolean initReady) {
        try {
            logDebug("-->初始化流量控管理类...");
            ICGProxyManager.getInstance().init(context, cid, ckey, version, mode, initReady);
            synchronized (ProxyFlowControl.class) {
                initialized = true;
            }
        } catch (Exception e) {
            String data = "Exception: " + e.getMessage();
            reportError(describeState(), "初始化定向流量异常", data);
            e.printStackTrace();
        }
    }

    // 设置代理准备
    public static boolean prepareProxy(String orderInfo, String orderId) {
        // Returns the manager's result for the given order JSON and id, or false if it throws; the
        // failure report uses the passed orderId with a fixed state of 3, not the stored state.
        boolean success = false;
        try {
            logDebug("-->请求设置代理准备开始...orderId = " + orderId + ", orderJsonStr = " + orderInfo);
            success = ICGProxyManager.getInstance().setProxyPrepare(orderInfo, orderId);
            logDebug("-->设置代理准备...Sucess = " + success);
        } catch (Exception e) {
            success = false;
            String data = "Exception: " + e.getMessage();
            reportError(describeOrder(orderId, 3), "根据json字符串设置定向流量准备时异常", data);
            e.printStackTrace();
        }
        return success;
    }

    // 上报流量
    public static void reportTraffic(String up, String down) {
        // Both strings are passed to logDebug first, but they reach the report listener only while
        // the proxy reports itself opened, with the stored order state as the first field.
        logDebug("-->" + up + ", " + down);
        if (isProxyOpened2() == true) {
            MailComponents.getInstance().getReportProvider().getReportListener().onMailReport(describeState(), up, down);
        }
    }

    /**
     * Builds the same text as describeOrder, but from the shared state; before any updateOrder it
     * yields orderId:null,orderState:0.
     */
    public static String describeState() {
        ProxyState state = getState();
        return "orderId:" + state.orderId + ",orderState:" + state.orderState;
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }

    // 定向流量是否启用
    public static boolean isProxyOpened2() {
        // An exception counts as closed, so every caller that checks this method skips proxy setup
        // when the manager fails.
        boolean mOpened = false;
        try {
            mOpened = ICGProxyManager.getInstance().isProxyOpened();
            if (mOpened) {
                logDebug("-->当前流量控是开启的...");
            } else {
                logDebug("-->当前流量控是关闭的...");
            }
        } catch (Exception e) {
            mOpened = false;
            String data = "Exception: " + e.getMessage();
            reportError(describeState(), "判断是否打开定向流量能力时异常", data);
            e.printStackTrace();
        }
        return mOpened;
    }

    // 打开定向流量能力
    public static boolean openProxy2() {
        // MailApp.release runs only when openProxy returns true; a false result or an exception
        // skips it and returns false.
        boolean mResult = false;
        try {
            mResult = ICGProxyManager.getInstance().openProxy();
            if (mResult) {
                logDebug("-->打开定向流量能力成功...");
                ((MailApp)K9.app).release();
            } else {
                logDebug("-->打开定向流量能力失败...");
            }
        } catch (Exception e) {
            mResult = false;
            String data = "Exception: " + e.getMessage();
            reportError(describeState(), "打开定向流量能力异常", data);
            e.printStackTrace();
        }
        return mResult;
    }

    // 关闭定向流量能力
    public static void closeProxy() {
        // clearOrder sits after the try/catch, so the stored order is reset to null and -1 even if
        // stopProxy throws; release sits after stopProxy inside the try, so an exception skips it.
        try {
            logDebug("-->关闭定向流量能力...");
            ICGProxyManager.getInstance().stopProxy();
            ((MailApp)K9.app).release();
        } catch (Exception e) {
            String data = "Exception: " + e.getMessage();
            reportError(describeState(), "关闭定向流量能力异常", data);
            e.printStackTrace();
        }
        ProxyFlowControl.clearOrder();
    }

    /**
     * Synchronized so that two threads that first call it together cannot create two ProxyState
     * instances.
     */
    public static synchronized ProxyState getState() {
        if (state == null) {
            state = new ProxyState();
        }
        return state;
    }

    // 请求获取有效订单信息
    public static String fetchOrderInfo(String token, String orderId) {
        // Falls back to JSON instead of null: an empty or null response becomes
        // {"emptyOrder":true}, an ICGProxyException becomes an object with its status and code,
        // and any other exception becomes {"hasexception":1}.
        String ordersData = null;
        try {
            logDebug("-->请求获取有效订单信息开始...orderId = " + orderId + ", accessToken = "
                    + (TextUtils.isEmpty(token) ? token : "***"));
            ordersData = ICGProxyManager.getInstance().requestOrdersData(token, orderId);
            logDebug("-->获取有效订单信息...order = " + ordersData);
            if (TextUtils.isEmpty(ordersData)) {
                ordersData = "{\"emptyOrder\":true}";
            }
        } catch (ICGProxyException e) {
            // isSocket is false here, so a 10006 error with status 5 or 6 calls MailApp.release
            // instead of closeProxy and keeps the stored order.
            String data = "OrderStatus: " + e.getOrderStatus() + ", ExceptionCode："
                    + e.getExceptionCode() + "," + describeErrorCode(false, e.getExceptionCode(), e.getOrderStatus()) 
                    + ", Exception: " + e.getMessage();
            reportError(describeOrder(orderId, e.getOrderStatus()), "获取有效订单信息异常", data);
            e.printStackTrace();
            // e.g. status 5 with code 10006 gives
            // {"orderStatus":5,"exceptionCode":10006,"hasexception":1}; the code goes in without
            // quotes, so a numeric code appears as a JSON number.
            ordersData = "{\"orderStatus\":" + e.getOrderStatus() + ",\"exceptionCode\":"
                    + e.getExceptionCode() + ",\"hasexception\":1}";
        } catch (Exception e) {
            String data = "Exception: " + e.getMessage();
            reportError(describeOrder(orderId, 3), "获取有效订单信息异常", data);
            e.printStackTrace();
            ordersData = "{\"hasexception\":1}";
        }
        return ordersData;
    }

    // 请求获取有效订单信息
    public static String fetchOrderInfoById(String orderId) {
        // Same fallbacks and JSON shapes as fetchOrderInfo, but the manager is asked by order id
        // alone, without a token.
        String ordersData = null;
        try {
            logDebug("-->请求获取有效订单信息开始...orderId = " + orderId);
            ordersData = ICGProxyManager.getInstance().requestOrdersData(orderId);
            logDebug("-->获取有效订单信息...order = " + ordersData);
            if (TextUtils.isEmpty(ordersData)) {
                ordersData = "{\"emptyOrder\":true}";
            }
        } catch (ICGProxyException e) {
            String data = "OrderStatus: " + e.getOrderStatus() + ", ExceptionCode："
                    + e.getExceptionCode() + "," + describeErrorCode(false, e.getExceptionCode(), e.getOrderStatus()) 
                    + ", Exception: " + e.getMessage();
            reportError(describeOrder(orderId, e.getOrderStatus()), "获取有效订单信息异常", data);
            e.printStackTrace();
            ordersData = "{\"orderStatus\":" + e.getOrderStatus() + ",\"exceptionCode\":"
                    + e.getExceptionCode() + ",\"hasexception\":1}";
        } catch (Exception e) {
            String data = "Exception: " + e.getMessage();
            reportError(describeOrder(orderId, 3), "获取有效订单信息异常", data);
            e.printStackTrace();
            ordersData = "{\"hasexception\":1}";
        }
        return ordersData;
    }

    // 开启流量控时获取代理Socket
    public static Socket getProxySocket2(String host, int port, int timeOut) {
        // Returns null when the proxy is closed or the manager throws, so callers must handle a
        // null socket.
        Socket socket = null;
        if (isProxyOpened2() == true) {
            try {
                socket = ICGProxyManager.getInstance().getProxySocket(host, port, timeOut);
                // Runs only when getProxySocket returns without throwing, so a flag set by an
                // earlier 10006 error stays set until a later setup call succeeds.
                ProxyFlowControl.clearFlags();
            } catch (ICGProxyException e) {
                // isSocket is true, so a 10006 error with status 5 or 6 calls closeProxy, which
                // stops the proxy and resets the stored order.
                String data = "OrderStatus: " + e.getOrderStatus() + ", ExceptionCode："
                        + e.getExceptionCode() + "," + describeErrorCode(true, e.getExceptionCode(), e.getOrderStatus()) 
                        + ", host:" + host + ",port:" + port + ", Exception: " + e.getMessage();
                reportError(describeState(), "设置Socket流量控异常", data);
                e.printStackTrace();
            } catch (Exception e) {
                String data = "host:" + host + ",port:" + port + ", Exception: " + e.getMessage();
                reportError(describeState(), "设置Socket流量控异常", data);
                e.printStackTrace();
            }
        }
        return socket;
    }

    /**
     * The only public way to record an order; closeProxy undoes it through clearOrder.
     */
    public static void updateOrder(String orderId, int orderStatus) {
        getState().setOrder(orderId, orderStatus);
    }

    /**
     * -1 marks that no order is held, unlike the 0 that a new ProxyState starts with.
     */
    private static void clearOrder() {
        getState().setOrder(null, -1);
    }

    // 使用HttpClient，设置流量控
    public static void applyProxyWithHost(HttpClient httpClient, HttpRequestBase httpRequest, String host,
            int port) {
        // With no client, params or request it returns before changing anything, so any proxy
        // parameter already set stays in place.
        if (httpClient == null || httpClient.getParams() == null || httpRequest == null) {
            return;
        }
        // This literal is the value of ConnRoutePNames.DEFAULT_PROXY; removing it first makes the
        // request go direct whenever the proxy is closed or the lookup fails.
        httpClient.getParams().removeParameter("http.route.default-proxy");
        if (isProxyOpened2() == true) {
            ProxyData proxyData = null;
            try {
                // A non-empty host with a port other than -1 selects an explicit lookup. Otherwise
                // the manager configures the client itself for POST or GET, and the early return
                // skips the closing debug lines and leaves the flags set; any other request type
                // gets no proxy.
                if (!TextUtils.isEmpty(host) && port != -1) {
                    proxyData = ICGProxyManager.getInstance().checkHttpProxyProperty(host, port);
                    logDebug("-->获取流量相关信息  proxyData : " + (proxyData != null ? (proxyData.domain + ":" 
                            + proxyData.port) : null));
                    ProxyFlowControl.clearFlags();
                } else {
                    if (httpRequest instanceof HttpPost) {
                        HttpPost httpPost = (HttpPost) httpRequest;
                        ICGProxyManager.getInstance().setProxyHttpClient(httpClient, httpPost);
                    } else if (httpRequest instanceof HttpGet) {
                        HttpGet httpGet = (HttpGet) httpRequest;
                        ICGProxyManager.getInstance().setProxyHttpClient(httpClient, httpGet);
                    }
                    return;
                }
            } catch (ICGProxyException e) {
                String data = "OrderStatus: " + e.getOrderStatus() + ", ExceptionCode："
                        + e.getExceptionCode() + "," + describeErrorCode(true, e.getExceptionCode(), e.getOrderStatus()) 
                        + ", hostName:" + host + ", port:" + port
                        + ", requesturi:" + httpRequest.getURI() + ", Exception: " + e.getMessage();
                reportError(describeState(), "设置HttpClient-获取流量相关信息异常", data);
                e.printStackTrace();
            } catch (Exception e) {
                String data = "hostName:" + host + ", port:" + port + ", requesturi:" 
                        + httpRequest.getURI() + ", Exception: " + e.getMessage();
                reportError(describeState(), "设置HttpClient-获取流量相关信息异常", data);
                e.printStackTrace();
            }

            // proxyData stays null if the lookup threw or returned null, leaving a direct route;
            // otherwise the proxy host and port are set and authInfo is sent in the X-Meteorq
            // header.
            if (proxyData != null) {
                HttpHost httpHost = new HttpHost(proxyData.domain, proxyData.port);
                httpClient.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, httpHost);
                httpRequest.setHeader("X-Meteorq", proxyData.authInfo);
            }
        }
        logDebug("-->HttpMethod.execute  httpRequest.requestUri : " + httpRequest.getURI());
        logDebug("-->HttpMethod.execute  httpClient.proxy : "
                + httpClient.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
    }

    // 设置流量控-HttpClient
    public static void applyProxyToClient(HttpClient httpClient, HttpRequestBase httpRequest) {
        // Same steps as the no-host branch of applyProxyWithHost, but the flags are cleared
        // afterwards, including for request types that are neither HttpPost nor HttpGet.
        if (httpClient == null || httpClient.getParams() == null || httpRequest == null) {
            return;
        }
        httpClient.getParams().removeParameter("http.route.default-proxy");
        if (isProxyOpened2() == true) {
            try {
                if (httpRequest instanceof HttpPost) {
                    HttpPost httpPost = (HttpPost) httpRequest;
                    ICGProxyManager.getInstance().setProxyHttpClient(httpClient, httpPost);
                } else if (httpRequest instanceof HttpGet) {
                    HttpGet httpGet = (HttpGet) httpRequest;
                    ICGProxyManager.getInstance().setProxyHttpClient(httpClient, httpGet);
                }
                ProxyFlowControl.clearFlags();
            } catch (ICGProxyException e) {
                String data = "OrderStatus: " + e.getOrderStatus() + ", ExceptionCode："
                        + e.getExceptionCode() + "," + describeErrorCode(true, e.getExceptionCode(), e.getOrderStatus()) 
                        + ", requesturi:" + httpRequest.getURI() + ", Exception: " + e.getMessage();
                reportError(describeState(), "设置HttpClient流量控异常", data);
                e.printStackTrace();
            } catch (Exception e) {
                String data = "requesturi:" + httpRequest.getURI() + ", Exception: " + e.getMessage();
                reportError(describeState(), "设置HttpClient流量控异常", data);
                e.printStackTrace();
            }
        }
        logDebug("-->HttpClient.execute  httpRequest.requestUri : " + httpRequest.getURI());
        logDebug("-->HttpClient.execute  httpClient.proxy : "
                + httpClient.getParams().getParameter(ConnRoutePNames.DEFAULT_PROXY));
    }

    // 清除标志位
    public static void clearFlags() {
        // Resets both recovery flags; every successful setup path calls it except the no-host
        // branch of applyProxyWithHost.
        getState().setStopRequired(false);
        getState().setResumeRequired(false);
    }

    // 处理流量控失败的错误
    public static String describeErrorCode(boolean isSocket, String exceptionCode, int orderStatus) {
        // Maps an exception code string to readable text for reports; a code not listed, or null,
        // gives empty text. Only 10006 has side effects.
        String errorInfo = "";
        if ("10000".equals(exceptionCode)) {
            errorInfo = "未知";
        } else if ("10004".equals(exceptionCode)) {
            errorInfo = "连接代理服务器失败";
        } else if ("10005".equals(exceptionCode)) {
            errorInfo = "其他异常导致的连接失败";
        } else if ("10006".equals(exceptionCode)) {
            // 订单状态为5或6时设置对应标志位
            if (orderStatus == 5) {
                // Reached for status 5; status 6 below sets resumeRequired instead, and any other
                // status only produces the text. With isSocket true, closeProxy also resets the
                // order, so describeState then gives orderId:null,orderState:-1.
                getState().setStopRequired(true);
                if (isSocket) {
                    closeProxy();
                } else {
                    ((MailApp)K9.app).release();
                }
            } else if (orderStatus == 6) {
                getState().setResumeRequired(true);
                if (isSocket) {
                    closeProxy();
                } else {
                    ((MailApp)K9.app).release();
                }
            }
            errorInfo = "订单异常";

        } else if ("10007".equals(exceptionCode)) {
            errorInfo = "订单被冻结";
        } else if ("10009".equals(exceptionCode)) {
            errorInfo = "accessToken过期或异常";
        } else if ("10011".equals(exceptionCode)) {
            errorInfo = "没有经过认证，没有有效订单，或代理信息为空，或多次鉴权失败";
        } else if ("10012".equals(exceptionCode)) {
            errorInfo = "网关取号发生异常";
        } else if ("10013".equals(exceptionCode)) {
            errorInfo = "取号失败，openId为空";
        }
        return errorInfo;
    }

    /**
     * e.g. describeOrder("A1", 3) gives orderId:A1,orderState:3; a null id prints as null.
     */
    public static String describeOrder(String orderId, int orderState) {
        return "orderId:" + orderId + ",orderState:" + orderState;
    }
}
