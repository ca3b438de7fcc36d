/*
 * Decides, per request, whether an app's traffic goes through an order-based HTTP/SOCKS5 proxy,
 * and hands out URL connections, sockets, HttpClient settings or WebView settings to match. init
 * must run first: it creates the OpenApiClient config and a background HandlerThread, reads the
 * network state and registers a connectivity receiver. Order data comes in through
 * requestOrdersData or setProxyPrepare, which update the shared ProxyOrderManager registry and
 * choose the ProxySession binding for this app's uid; openProxy then sets proxyOpened only if that
 * binding is ready. Most proxied calls pass checkProxyAvailable, which runs a SOCKS5 handshake
 * against the proxy at most once per 3 seconds, and connectThroughProxy turns handshake results
 * into retries, order refreshes, a direct-socket fallback or ICGProxyException codes. Network
 * changes reach MainHandler on the main thread and update netState, which every path reads;
 * NET_WIFI means connect directly.
 */
package com.cn21.flowcon.sdk;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.cn21.flowcon.model.ProxyData;
import com.cn21.flowcon.model.TwoTuple;
import com.cn21.flowcon.utils.AppUtil;
import com.cn21.flowcon.utils.HashUtil;
import com.cn21.flowcon.utils.LogUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URI;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.HttpHost;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.params.ConnRoutePNames;

/**
 * 定向流量代理管理类
 * <p>
 * 此类为单例模式，开发者可以通过此类提供的方法执行定向流量相关操作和信息查询。
 */
public final class ICGProxyManager {
    /**
     * uid定向流量信息广播
     */
    public static final String ACTION_VPN_FLOW = "com.cn21.flowcon.vpn.flow.action";
    
    /**
     * uid定向流量异常广播
     */
    public static final String ACTION_VPN_EXCEPTION = "com.cn21.flowcon.vpn.exception.action";
    
    /**
     * 当前网络状态广播
     */
    public static final String ACTION_VPN_NET = "com.cn21.flowcon.vpn.net.action";
    
    /**
     * uid定向流量id集合数据
     */
    public static final String DATA_VPN_FLOW_LIST = "vpn_data_flow_list";
    
    /**
     * uid定向流量异常代码数据
     */
    public static final String DATA_VPN_CODE = "vpn_data_code";
    
    /**
     * 当前网络状态数据
     */
    public static final String DATA_VPN_NET = "vpn_data_net";
    
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_UNKNOWN = "10000";
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_PREPARE = "10001";
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_ESTABLISH = "10002";
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_PROTECT = "10003";
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_CONNECT = "10004";
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_OTHER = "10005";
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_ORDER = "10006";
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_FROZEN = "10007";
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_OCCUPANCY = "10008";
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_USER = "10009";
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_REMOVED = "10010";
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_FAIL = "10011";
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_OPEN_FAIL = "10012";
    /**
     * uid定向流量异常代码
     */
    public static final String EXCEPTION_CODE_OPEN_UNKNOWN = "10013";
    /**
     * 当前网络模式为wifi模式
     */
    public static final int NET_WIFI = 1;
    /**
     * 当前网络模式为移动网络模式
     */
    public static final int NET_MOBILE = 0;
    /**
     * 当前网络模式为无网络模式
     */
    public static final int NET_NONE = 2;
    /**
     * 代理模式
     */
    public static final int MODE_ALL = 1;
    /**
     * 代理模式
     */
    public static final int MODE_SELF = 2;
    /**
     * 接口访问编码方式
     */
    public static final String ENCODING = "UTF-8";
    /**
     * 本地单例模式
     */
    private static ICGProxyManager instance;
    /**
     * 请求平台的参数配置类
     */
    private OpenApiClient config;
    /**
     * 全局上下文
     */
    private Context context;
    /**
     * 初始化客户端的线程
     */
    private HandlerThread handlerThread;
    /**
     * 初始化客户端线程的handler
     */
    private Handler handler;
    /**
     * 定向流量当前网络状态
     */
    private volatile int netState;
    /**
     * 系统主消息Handler
     */
    Handler mainHandler = new MainHandler(this);
    /**
     * 上一次连接到socks5代理服务器的时间
     */
    private volatile long lastCheckTime = 0;
    /**
     * 代理管理类 包含订单信息和关联的uid信息
     */
    private volatile ProxyOrderManager registry;
    /**
     * 代理的状态
     */
    private volatile boolean proxyOpened = false;
    /**
     * 周期任务
     */
    private Runnable periodicTask;
    /**
     * 网络监听广播
     */
    private NetworkStateReceiver connectivityReceiver;
    /**
     * 客户端所在的包名
     */
    private String packageName;
    /**
     * 当前uid
     */
    private String uid;
    /**
     * 应用监控订单组合
     */
    ProxySession binding;

    /**
     * Private so that getInstance is the only way to create the object.
     */
    private ICGProxyManager() {
    }

    /**
     * Synchronized lazy creation gives one instance per process, but config stays null until init
     * runs, so most methods throw or do nothing before that.
     */
    public static synchronized ICGProxyManager getInstance() {
        if (instance == null) {
            instance = new ICGProxyManager();
        }
        return instance;
    }

    /**
     * 添加IP黑名单，被加入黑名单的IP不走订单分钟数代理流量
     *
     * @param targetIps 要添加的IP的字符串数组
     */
    public void addBlackList(String... targetIps) {
        // config is only assigned in init, so calling this before init throws.
        if (config == null) {
            throw new IllegalArgumentException("ICGProxyManager not init");
        }
        config.addDnsIps(targetIps);
    }

    /**
     * 检查http代理的属性信息
     *
     * @param targetIp   远程目标IP地址
     * @param targetPort 远程目标Port
     * @throws Exception 捕获到的异常
     */
    public ProxyData checkHttpProxyProperty(String targetIp, int targetPort) throws Exception {
        //如果代理可用则设置接下来的代理属性
        if (checkProxyAvailable(targetIp, targetPort)) {
            // Reached only when checkProxyAvailable returned true, which requires proxyOpened;
            // openProxy sets that only after isProxyReady confirmed a non-empty domain and port. A
            // non-numeric port string makes Integer.parseInt throw NumberFormatException to the
            // caller.
            ProxyData data = new ProxyData();
            //添加域名
            data.domain = binding.order.getDomain();
            //添加端口号
            data.port = Integer.parseInt(binding.order.getPort());
            //添加该目标地址的http鉴权信息
            data.authInfo = buildAuthHeader(targetIp);
            // uaInfo stays unset here, because HTTP proxying uses the auth header rather than the
            // user agent.
            return data;
        } else {
            //当前不可用代理则设置使用系统正常网络
            clearSystemProxy();
            // A null result tells the caller to connect directly, and clearSystemProxy also resets
            // the process-wide http(s).proxyHost and proxyPort properties.
            return null;
        }
    }

    /**
     * 检查UA代理的属性信息
     *
     * @throws Exception 捕获到的异常
     */
    public ProxyData checkUAProxyProperty() throws Exception {
        //如果代理可用则设置接下来的代理属性
        if (checkProxyAvailable(null, 0)) {
            // With a null target the probe inside checkProxyAvailable still does a handshake
            // toward the order's own domain, so only the proxy itself is tested.
            ProxyData data = new ProxyData();
            //添加域名
            data.domain = binding.order.getDomain();
            //添加端口号
            data.port = Integer.parseInt(binding.order.getPort());
            //添加UA代理的鉴权信息
            data.uaInfo = buildUaInfo(binding.order.getPhoneId());
            return data;
        } else {
            //当前不可用代理则设置使用系统正常网络
            clearSystemProxy();
            return null;
        }
    }

    /**
     * 获取应用uid网络连接
     *
     * @param id 请求地址
     * @return 有效可用的HttpUrlConnection实例对象
     * @throws Exception 应用uid的定向流量能力不可用，捕获到的异常
     */
    public HttpURLConnection getProxyHttpURLConnection(String id) throws Exception {
        // A malformed address throws MalformedURLException before any proxy check runs.
        URL url = new URL(id);
        if (checkProxyAvailable(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort())) {
            // 使用定向流量能力
            HttpURLConnection connection = (HttpURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(binding.order.getDomain(), Integer.parseInt(binding.order.getPort()))));
            // The signature in the header covers the target host, so it is rebuilt for every URL
            // rather than cached.
            connection.setRequestProperty("X-Meteorq", buildAuthHeader(url.getHost()));
            return connection;
        } else {
            // 定向流量能力不可用，返回普通的HttpUrlConnection
            return openPlainHttp(id);
        }
    }

    /**
     * 获取应用uid网络连接
     *
     * @param id 请求地址
     * @return 有效可用的HttpsUrlConnection实例对象
     * @throws Exception 应用uid的定向流量能力不可用，捕获到的异常
     */
    public HttpsURLConnection getProxyHttpsURLConnection(String id) throws Exception {
        // The cast to HttpsURLConnection below holds only for https URLs; an http URL throws
        // ClassCastException.
        URL url = new URL(id);
        // Without an explicit port, getDefaultPort gives the scheme default, for example 443 for
        // https.
        if (checkProxyAvailable(url.getHost(), url.getPort() == -1 ? url.getDefaultPort() : url.getPort())) {
            // 使用定向流量能力
            HttpsURLConnection connection = (HttpsURLConnection) url.openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(binding.order.getDomain(), Integer.parseInt(binding.order.getPort()))));
            connection.setRequestProperty("X-Meteorq", buildAuthHeader(url.getHost()));
            return connection;
        } else {
            // 定向流量能力不可用，返回普通的HttpsUrlConnection
            return openPlainHttps(id);
        }
    }

    /**
     * 获取应用uid网络套接字
     *
     * @param targetIp    远程目标IP地址
     * @param targetPort  远程目标Port
     * @param soTimeout   读取超时时间
     * @return 有效可用的Socket实例对象
     * @throws Exception 应用uid的定向流量能力不可用，捕获到的异常
     */
    public Socket getProxySocket(String targetIp, int targetPort, int soTimeout) throws Exception {
        // Unlike the URL entry points, this skips checkProxyAvailable and its 3-second cache, so
        // each socket gets its own full SOCKS5 handshake and CONNECT.
        if (proxyOpened && !isDirectNet() && !isBlocked(targetIp)) {
            Socket socket = connectThroughProxy(binding, targetIp, targetPort, soTimeout);
            // netState may change to NET_WIFI on the main thread while the handshake runs; in that
            // case the proxied socket is closed and a direct one is opened instead.
            if (!isDirectNet()) {
                return socket;
            } else {
                Socks5Protocol.closeQuietly(socket);
            }
        }
        return openPlainSocket(targetIp, targetPort, soTimeout);
    }

    /**
     * 初始化代理客户端
     *
     * @param context    应用上下文
     * @param MerchantId 商户Id
     * @param secret     秘钥
     * @param retryCount 订单代理异常重试次数
     * @param pollTime   定期刷新定向流量信息请求时间(单位：秒)
     */
    public void init(Context context, String MerchantId, String secret, int retryCount, int pollTime) {
        // Same as the six-argument init with debugMode false, so the network-type mapping there is
        // not swapped.
        init(context, MerchantId, secret, retryCount, pollTime, false);
    }

    /**
     * 定向流量环境是否是测试环境
     *
     * @return boolean true为测试环境，false为正式环境
     */
    public boolean isDebugMode() {
        // Also returns true before init, when config is still null.
        return null == config || config.isUseTestEnv();
    }

    /**
     * 当前代理能力是否已打开
     *
     * @return boolean true为已打开，false为未打开
     */
    public boolean isProxyOpened() {
        return proxyOpened;
    }

    /**
     * 代理服务器是否已就绪
     *
     * @return boolean true为已就绪，false为未就绪
     */
    public boolean isProxyReady() {
        // Ready means a session was found for this uid, its order status equals 3, and its domain,
        // port and order key are all non-empty; any other status counts as not ready.
        return binding != null && binding.order != null && binding.order.getOrderStatus() == 3
                && !TextUtils.isEmpty(binding.order.getDomain()) && !TextUtils.isEmpty(binding.order.getPort())
                && !TextUtils.isEmpty(binding.order.getOrderKey());
    }

    /**
     * 当前是否是wifi模式 true为wifi模式，false为APN模式
     *
     * @return boolean true为wifi模式，false为APN模式
     */
    public boolean isWifiMode() {
        // Reports the debugMode flag given to the first init call; when true, init swaps how Wi-Fi
        // and mobile map onto netState.
        return config != null && config.isDebugMode();
    }

    /**
     * 打开定向流量代理客户端
     *
     * @return boolean true为方法执行有效，false为执行无效
     */
    public synchronized boolean openProxy() {
        // Throws before init, like the other entry points that need config.
        if (config == null) {
            throw new IllegalArgumentException("ICGProxyManager not init");
        }
        LogUtil.d("尝试打开定向流量能力");
        // Decides from the cached binding alone, with no network request; the order must already
        // be loaded by requestOrdersData or setProxyPrepare.
        if (isProxyReady()) {
            proxyOpened = true;
            // startPeriodic does nothing if the periodic task already exists, so calling openProxy
            // again does not schedule a second timer.
            startPeriodic();
            return true;
        } else {
            // Returns false without changing proxyOpened, so a proxy that was already open stays
            // open.
            return false;
        }
    }

    /**
     * 根据accessToken获取订单信息
     *
     * @param id      accessToken
     * @param proxyId 待刷新的代理Id
     * @return String 返回的订单信息
     * @throws Exception 其他情况下发生的异常
     */
    public synchronized String requestOrdersData(String id, String proxyId) throws Exception {
        // Synchronized on the manager, like checkProxyAvailable and connectThroughProxy, so a
        // refresh never overlaps a handshake.
        String response;
        if (config == null) {
            throw new IllegalArgumentException("ICGProxyManager not init");
        }
        try {
            response = config.queryOrderByAccessToken(id, proxyId);
        } catch (Exception e) {
            LogUtil.e("根据accessToken查询有效订单失败", e);
            // The FAIL code does not stop the proxy; buildException stops it only for ORDER,
            // FROZEN and USER.
            throw buildException(EXCEPTION_CODE_FAIL, e);
        }
        // Returns null when the request succeeded but the updated binding is not ready, for
        // example when the order status is not 3.
        if (prepareProxy(response, proxyId, true)) {
            //成功则返回订单的json数据
            return response;
        }
        return null;
    }

    /**
     * 为HttpClient设置定向流量代理
     *
     * @param client 当前应用使用的HttpClient
     * @param post   待处理的HttpPost对象
     * @throws Exception 如果不可用则抛出异常
     */
    public void setProxyHttpClient(HttpClient client, HttpPost post) throws Exception {
        // A null URI is rejected before any proxy work starts.
        URI uri = post.getURI();
        if (uri == null) {
            throw new IllegalArgumentException("请求地址为空");
        }
        // A missing port is taken as 80 whatever the scheme.
        int rp = uri.getPort() == -1 ? 80 : uri.getPort();
        if (checkProxyAvailable(uri.getHost(), rp)) {
            HttpHost proxy = new HttpHost(binding.order.getDomain(), Integer.parseInt(binding.order.getPort()));
            // The proxy is stored in the client's shared params, so it also applies to later
            // requests made with the same client.
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            // The X-Meteorq header is signed for this URI's host only.
            post.setHeader("X-Meteorq", buildAuthHeader(uri.getHost()));
        } else {
            LogUtil.d("不走代理，不对HttpPost做任何设置");
            clearSystemProxy();
        }
    }

    /**
     * 设置代理可用
     *
     * @param id      订单json数据
     * @param proxyId 订单Id
     * @return boolean true为准备完毕，false为准备不可用
     */
    public boolean setProxyPrepare(String id, String proxyId) {
        // Parses the given order JSON locally with verified set to true; no platform request is
        // made.
        return prepareProxy(id, proxyId, true);
    }

    /**
     * 设置WebView的UA定向流量代理
     *
     * @param view     设置UA的视图
     * @param callback 设置完成或失败的回调
     */
    public void setProxyWebView(final WebView view, final WebViewCallback callback) {
        // Before init this returns without calling the callback.
        if (null == config) {
            return;
        }
        if (handler != null) {
            // checkProxyAvailable may open a socket and block, so it runs on the background
            // handler thread, and the WebView is touched only back on the main thread through
            // mainHandler.
            handler.post(new Runnable() {

                @Override
                public void run() {
                    try {
                        final boolean available = checkProxyAvailable(null, 0);
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                if (available) {
                                    // WebViewProxy sets process-wide properties, so every WebView
                                    // and plain URL connection in the process picks up this proxy,
                                    // not only this view.
                                    WebViewProxy.setProxy(view, binding.order.getDomain(),
                                            Integer.parseInt(binding.order.getPort()));
                                    WebSettings settings = view.getSettings();
                                    String ua = view.getSettings().getUserAgentString();
                                    // The existing user agent is rewritten to carry the signed
                                    // info from buildUaInfo, which uses the order's phone id as
                                    // its stamp.
                                    settings.setUserAgentString(Socks5Protocol.replaceUserAgent(ua,
                                            buildUaInfo(binding.order.getPhoneId())));
                                } else {
                                    // When the proxy is unavailable, the properties are cleared so
                                    // the view connects directly, and the callback still reports
                                    // success.
                                    unsetProxyWebView(view);
                                }
                                if (callback != null) {
                                    callback.onSetupFinish();
                                }
                            }
                        });
                    } catch (final Exception error) {
                        mainHandler.post(new Runnable() {

                            @Override
                            public void run() {
                                // Exceptions that are not already ICGProxyException are wrapped
                                // with code OTHER, which leaves the proxy open.
                                ICGProxyException exception = (error instanceof ICGProxyException ? (ICGProxyException) error
                                        : buildException(EXCEPTION_CODE_OTHER, error));
                                if (callback != null) {
                                    callback.onSetupFail(exception);
                                }
                            }
                        });
                    }
                }

            });
        }
    }

    /**
     * 判断最终目标地址是否在黑名单内
     *
     * @param targetIp 最终目标地址
     * @return true为存在黑名单中，false为不存在黑名单中
     */
    private boolean isBlocked(final String targetIp) {
        // A target in the DNS blacklist is blocked unless it equals the order's own domain, so
        // listing the proxy host never blocks the probe that targets it. Example: blacklist
        // contains "a.b" and the order domain is "a.b", so the result is false. With no config the
        // result is always false.
        boolean block;
        if (null != config) {
            block = config.isDnsIp(targetIp);
            if (block && binding != null && binding.order != null && TextUtils.equals(targetIp, binding.order.getDomain())) {
                block = false;
            }
        } else {
            block = false;
        }
        return block;
    }

    /**
     * 关闭定向流量代理客户端
     */
    public synchronized void stopProxy() {
        // Throws before init; buildException can also call this, so order errors close the proxy
        // the same way.
        if (config == null) {
            throw new IllegalArgumentException("ICGProxyManager not init");
        }
        LogUtil.d("关闭定向流量能力");
        // Setting the flag first makes concurrent getProxySocket and checkProxyAvailable calls go
        // direct right away.
        proxyOpened = false;
        //最后一次SOCKS5连接时间重置为零
        lastCheckTime = 0;
        // Removes the pending periodic broadcast from the handler thread.
        stopPeriodic();
        //清除系统代理属性
        clearSystemProxy();
    }

    /**
     * 清除WebView的UA定向流量代理
     *
     * @param view 清除代理视图
     */
    public void unsetProxyWebView(final WebView view) {
        // An empty host makes WebViewProxy clear the http and https properties; the port value is
        // ignored in that case.
        WebViewProxy.setProxy(view, "", 0);
    }

    /**
     * 普通的http连接
     *
     * @param id 请求地址
     * @return HttpURLConnection 的请求实例对象
     * @throws Exception 创建请求实例错误
     */
    private HttpURLConnection openPlainHttp(String id) throws Exception {
        LogUtil.d("使用普通的HttpURLConnection");
        // Clearing first keeps leftover system properties from routing this plain connection
        // through the proxy.
        clearSystemProxy();
        URL url = new URL(id);
        return (HttpURLConnection) url.openConnection();
    }

    /**
     * 组装期望目标地址的http鉴权头
     */
    private String buildAuthHeader(String host) {
        // Header format is "1|proxyId|packageName|digest", where the digest covers
        // "proxyId|orderKey|host"; the order key itself is never sent. Example: proxyId "p1", key
        // "k", host "h" gives the digest of "p1|k|h".
        String xMeteorq;
        String password = binding.proxyId + "|" + binding.order.getOrderKey() + "|" + host;
        // getContext is null before init, so this must only run after init, which
        // checkProxyAvailable already ensures through proxyOpened.
        xMeteorq = "1|" + binding.proxyId + "|" + getContext().getPackageName() + "|" + HashUtil.digest(password);
        LogUtil.d("http代理头部：" + xMeteorq);
        return xMeteorq;
    }

    /**
     * 组装UA代理的鉴权信息
     *
     * @return UA代理鉴权信息
     */
    final String buildUaInfo(String stamp) {
        String UA;
        // The UA form starts with version 2 where the header uses 1, and its digest covers
        // "proxyId|appId|stamp|orderKey", adding the config's app id and the stamp.
        String password = binding.proxyId + "|" + config.getAppId() + "|" + stamp + "|" + binding.order.getOrderKey();
        UA = "Meteorq(2|" + binding.proxyId + "|" + getContext().getPackageName() + "|" + HashUtil.digest(password) + ")";
        LogUtil.d("UA代理鉴权信息：" + UA);
        return UA;
    }

    /**
     * 利用uid找到对应的应用监控组合
     */
    private ProxySession findBinding(String uid) {
        // Returns null when the registry is missing, the uid has no app entry, or the app's order
        // id has no order; only the last two cases are logged.
        ProxySession session = null;
        if (registry != null) {
            ProxyOrderManager.ProxyApp app = registry.getApp(uid);
            if (app != null) {
                ProxyOrderManager.ProxyOrder order = registry.getOrder(app.getOrderId());
                if (order != null) {
                    session = new ProxySession();
                    // sessionKey holds the app uid, and proxyId is the order id taken from the app
                    // entry.
                    session.sessionKey = uid;
                    session.proxyId = app.getOrderId();
                    session.orderManager = registry;
                    session.boundApp = app;
                    session.order = order;
                } else {
                    LogUtil.d("找不到对应的订单监控组合：" + uid);
                }
            } else {
                LogUtil.d("找不到对应的应用监控组合：" + uid);
            }
        }
        return session;
    }

    /**
     * 普通socket连接
     *
     * @param targetIp    远程目标IP地址
     * @param targetPort  远程目标Port
     * @param soTimeout   读取超时时间
     * @return 普通Socket实例对象
     * @throws Exception 创建请求实例错误
     */
    private Socket openPlainSocket(String targetIp, int targetPort, int soTimeout) throws Exception {
        LogUtil.d("不使用定向流量能力，返回普通socket");
        // The constructor connects at once, so soTimeout is set afterwards and limits reads only,
        // not the connect.
        Socket socket = new Socket(targetIp, targetPort);
        socket.setSoTimeout(soTimeout);
        return socket;
    }

    /**
     * 通过socks5代理服务器连接远程目标
     *
     * @param binding     代理订单信息实体类
     * @param destAddress 远程目标IP地址
     * @param destPort    远程目标Port
     * @param soTimeout   读取超时时间
     * @return 经socks5代理服务器连接远程目标的Socket实例对象
     * @throws Exception 通过socks5方式连接远程目标异常捕获
     */
    private synchronized Socket connectThroughProxy(ProxySession binding, String destAddress, int destPort,
                                                    int soTimeout) throws Exception {
        // The order, proxy host and retry counter come from the binding argument, while the auth
        // tuple, traffic updates and refreshes use the field; every call site in this class passes
        // the field, so both name the same session.
        final ProxyOrderManager.ProxyOrder order = binding.order;
        TwoTuple tuple = Socks5Protocol.buildAuthTuple(this.binding, destAddress);
        // Without an auth tuple the ORDER code is thrown, which also stops the proxy.
        if (tuple == null) {
            throw buildException(EXCEPTION_CODE_ORDER, null);
        }
        Socket socket = new Socket(order.getDomain(), Integer.parseInt(order.getPort()));
        socket.setSoTimeout(soTimeout);
        // One 1024-byte buffer is shared by the authentication and CONNECT steps on this socket.
        byte[] buffer = new byte[1024];
        Socks5Protocol.Socks5Info info = new Socks5Protocol.Socks5Info();
        InputStream is = socket.getInputStream();
        OutputStream os = socket.getOutputStream();
        //授权登录
        int status = Socks5Protocol.authenticateUserPass(buffer, (String) tuple.one, (String) tuple.two, is, os, info);
        LogUtil.d("代理服务器协商结果：" + status);
        // Outcome flags: connected keeps the socket; refresh retries recursively; otherwise a
        // non-null exceptionCode is thrown, and a null one falls back to a direct socket.
        boolean connected = false;
        boolean authorized = false;
        boolean refresh = false;
        String exceptionCode = null;
        //根据服务器协商后的验证结果
        switch (status) {
            //协商成功
            case 0: {
                // Preset to OTHER so that a CONNECT reply not handled below, such as 1, ends in an
                // OTHER exception.
                applyTraffic(this.binding, info);
                exceptionCode = EXCEPTION_CODE_OTHER;
                authorized = true;
                break;
            }
            // Counters are still applied, but ORDER is thrown and that stops the proxy.
            case -2: {
                applyTraffic(this.binding, info);
                exceptionCode = EXCEPTION_CODE_ORDER;
                break;
            }
            case -3: {
                // consumeRetry spends one retry; while retries remain, the handshake is repeated
                // on a new socket, and once they run out CONNECT is thrown without stopping the
                // proxy.
                if (!binding.consumeRetry()) {
                    exceptionCode = EXCEPTION_CODE_CONNECT;
                } else {
                    refresh = true;
                    exceptionCode = EXCEPTION_CODE_OTHER;
                }
                break;
            }
            //当前账号已冻结
            case -4: {
                // Updates the order keeping its status and passing null for the other three
                // fields; FROZEN then stops the proxy.
                order.updateOrder(order.getOrderStatus(), null, null, null);
                exceptionCode = EXCEPTION_CODE_FROZEN;
                break;
            }
            case -5: {
                // For a trusted destination nothing is set, so the method falls back to a direct
                // socket; otherwise a refresh leads to a retry, and a refused refresh ends in
                // FAIL.
                if (!config.isTrustedIp(destAddress)) {
                    if (refreshBinding(this.binding)) {
                        refresh = true;
                        exceptionCode = EXCEPTION_CODE_OTHER;
                    } else {
                        exceptionCode = EXCEPTION_CODE_FAIL;
                    }
                }
                break;
            }
            case -8: {
                // Like -5, except that after a successful refresh the CONNECT request goes out on
                // this same socket instead of reconnecting.
                if (!config.isTrustedIp(destAddress)) {
                    if (refreshBinding(this.binding)) {
                        authorized = true;
                        exceptionCode = EXCEPTION_CODE_OTHER;
                    } else {
                        exceptionCode = EXCEPTION_CODE_FAIL;
                    }
                }
                break;
            }
            default: {
                // Unknown status values are not authorized, so they always end in an OTHER
                // exception.
                exceptionCode = EXCEPTION_CODE_OTHER;
                break;
            }
        }
        if (authorized) {
            //如果验证成功则发送socks5连接请求
            Socks5Protocol.Socks5Reply reply = Socks5Protocol.sendConnectRequest(buffer, (byte) 1,
                    (byte) 3, destAddress, destPort, is, os);
            LogUtil.d("代理服务器连接结果：" + reply.replyCode);
            if (reply.replyCode == 0) {
                connected = true;
            } else if (reply.replyCode == 10 || reply.replyCode == 9) {
                if (config.isTrustedIp(destAddress)) {
                    exceptionCode = null;
                } else if (!refreshBinding(this.binding)) {
                    exceptionCode = EXCEPTION_CODE_FAIL;
                } else {
                    refresh = true;
                }
            } else if (reply.replyCode == 4) {
                exceptionCode = EXCEPTION_CODE_CONNECT;
            } else if (reply.replyCode == 3) {
                // Reply 3 spends a retry like status -3; it keeps the preset code while retrying,
                // and ends in CONNECT once retries are used up.
                if (!binding.consumeRetry()) {
                    exceptionCode = EXCEPTION_CODE_CONNECT;
                } else {
                    refresh = true;
                }
            }
        }
        if (!connected) {
            // The failed proxy socket is always closed before any retry, throw or fallback.
            Socks5Protocol.closeQuietly(socket);
            if (refresh) {
                // A retry repeats the whole handshake on a new socket with the same arguments.
                return connectThroughProxy(binding, destAddress, destPort, soTimeout);
            } else if (exceptionCode != null) {
                throw buildException(exceptionCode, null);
            } else {
                // Reached only when no exception code is set, as in the trusted-destination cases
                // above.
                return openPlainSocket(destAddress, destPort, soTimeout);
            }
        }
        return socket;
    }

    /**
     * 普通的https连接
     *
     * @param id 请求地址
     * @return HttpsURLConnection 的请求实例对象
     * @throws Exception 创建请求实例错误
     */
    private HttpsURLConnection openPlainHttps(String id) throws Exception {
        LogUtil.d("使用普通的HttpsURLConnection");
        // Clears the system properties first, as in openPlainHttp.
        clearSystemProxy();
        URL url = new URL(id);
        return (HttpsURLConnection) url.openConnection();
    }

    /**
     * 注销代理系统配置的相关属性系统
     */
    private void clearSystemProxy() {
        try {
            // Sets an empty host and port "0" rather than removing the properties, unlike
            // WebViewProxy's clear path; any exception, such as a SecurityException, is only
            // logged.
            System.setProperty("http.proxyHost", "");
            System.setProperty("http.proxyPort", "0");
            System.setProperty("https.proxyHost", "");
            System.setProperty("https.proxyPort", "0");
            LogUtil.d("注销代理系统属性");
        } catch (Exception e) {
            LogUtil.e("清理系统代理属性异常", e);
        }
    }

    private Context getContext() {
        return context;
    }

    /**
     * 注册网络监听器
     *
     * @param context 上下文
     */
    private void registerReceiver(Context context) {
        //设置网络广播监听连接类型的广播
        if (connectivityReceiver == null) {
            // The null check means repeated init calls register only one receiver, and its
            // messages go to mainHandler on the main thread.
            connectivityReceiver = new NetworkStateReceiver(mainHandler);
            IntentFilter filter = new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE");
            context.registerReceiver(connectivityReceiver, filter);
        }
    }

    /**
     * 在子线程中定期发送本地流量统计广播
     */
    private void startPeriodic() {
        // Keeps at most one task. pollTime from init is stored as apiVersion in seconds, so
        // pollTime 30 gives a broadcast every 30000 ms; with a value of 0 or less the task is
        // created but never scheduled, and applyTraffic broadcasts instead.
        if (periodicTask == null) {
            periodicTask = new Runnable() {
                @Override
                public void run() {
                    broadcastLocalFlow();
                    if (config.getApiVersion() > 0) {
                        // The task posts itself again after each run on the handler thread, so
                        // broadcasts repeat until stopPeriodic removes it.
                        handler.postDelayed(periodicTask, config.getApiVersion() * 1000);
                    }
                }
            };
            if (config.getApiVersion() > 0) {
                handler.postDelayed(periodicTask, config.getApiVersion() * 1000);
            }
        }
    }

    /**
     * 停止定期发送本地流量统计广播
     */
    private void stopPeriodic() {
        if (periodicTask != null) {
            // Setting the field to null lets the next startPeriodic build and schedule a new task.
            handler.removeCallbacks(periodicTask);
            periodicTask = null;
        }
    }

    /**
     * 初始化代理客户端
     *
     * @param context  Android上下文
     * @param MerchantId 开放平台的商家ID
     * @param secret   开放平台的商家信息授权秘钥
     * @param retry    与代理服务器建立连接失败的尝试次数
     * @param pollTime 定期刷新定向流量信息请求时间(秒)
     */
    public void init(final Context context, String MerchantId, String secret, int retry, int pollTime,
                     boolean debugMode) {
        // The message mentions only the context, but an empty merchant id or secret throws the
        // same exception.
        if (context == null || TextUtils.isEmpty(MerchantId) || TextUtils.isEmpty(secret)) {
            throw new IllegalArgumentException("init ICGProxyManager error, context is null");
        }
        // Only the application context is kept, so an Activity passed in is not retained by the
        // singleton.
        if (context instanceof Application) {
            this.context = context;
        } else {
            this.context = context.getApplicationContext();
        }
        // config is created only on the first call; later calls keep the first merchant id, secret
        // and debugMode but still update retry count, poll time and test-environment flag.
        if (config == null) {
            config = new OpenApiClient(MerchantId, secret);
            config.setDebugMode(debugMode);
        }
        config.setRetryCount(retry);
        // pollTime of 0 or less keeps the earlier interval.
        if (pollTime > 0) {
            config.setApiVersion(pollTime);
        }
        // 测试环境
        config.setUseTestEnv(AppUtil.isApkDebuggable(context));
        ApplicationInfo appInfo = context.getApplicationInfo();
        packageName = appInfo.packageName;
        // The uid string is the key findBinding uses to find this app's order session.
        uid = Integer.toString(appInfo.uid);
        LogUtil.setContext(context);
        // The thread is created once and named after the package; its handler runs WebView checks
        // and the periodic broadcast.
        if (this.handlerThread == null) {
            //开辟单独的定向流量控制线程 用于请求平台的请求事件
            this.handlerThread = new HandlerThread(packageName);
            this.handlerThread.start();
            this.handler = new Handler(this.handlerThread.getLooper());
        }
        //获取当前的网络状态
        if (AppUtil.isNetworkActive(context)) {
            if (AppUtil.isWifiNet(context)) {
                // When isWifiMode is true the mapping is swapped, so Wi-Fi becomes NET_MOBILE and
                // allows the proxy, while mobile becomes NET_WIFI and goes direct. Example:
                // debugMode true on Wi-Fi gives netState NET_MOBILE.
                this.netState = isWifiMode() ? NET_MOBILE : NET_WIFI;
            } else {
                this.netState = isWifiMode() ? NET_WIFI : NET_MOBILE;
            }
        } else {
            this.netState = NET_NONE;
        }
        // Registered with the stored application context rather than the argument.
        registerReceiver(this.context);
    }

    /**
     * 订单有关处理
     *
     * @param response 返回的json
     * @param proxyId  待刷新代理的Id
     * @return boolean 代理是否已就绪
     */
    private boolean prepareProxy(String response, String proxyId, boolean verified) {
        if (config == null) {
            throw new IllegalArgumentException("ICGProxyManager not init");
        }
        try {
            // The registry is created once and kept, so each response updates the same order set.
            if (registry == null) {
                registry = new ProxyOrderManager();
            }
            // A null or unparsable response throws into the catch below, and the method then
            // reports readiness from the binding already held.
            OpenApiClient.ApiResponse resp = new OpenApiClient.ApiResponse(response);
            resp.setVerified(verified);
            //通过返回的数据来更新本地订单组合
            registry.updateOrders(getContext(), resp, proxyId);

            // An expired token stops the proxy and broadcasts the USER code; the binding is not
            // replaced.
            if (resp.isTokenExpired()) {
                //停止代理能力并广播异常
                stopProxy();
                Bundle data = new Bundle();
                data.putString(ICGProxyManager.DATA_VPN_CODE, ICGProxyManager.EXCEPTION_CODE_USER);
                sendBroadcast2(ACTION_VPN_EXCEPTION, data);
            } else if (resp.isSuccess()) {
                // The payload is stored as the session key and authorized is set to false, so
                // refreshBinding later queries by access token with this key.
                String sessionKey = resp.getPayloadData();
                if (sessionKey != null) {
                    LogUtil.d("订单json字符串存在accessToken");
                    config.setSessionKey(sessionKey);
                    config.setAuthorized(false);
                }
                // 查找当前应用uid对应的监控组合
                binding = findBinding(uid);
            }
        } catch (Exception e) {
            LogUtil.e("设置代理准备失败", e);
        }
        // Readiness is only reported; the caller still has to call openProxy to start proxying.
        return isProxyReady();
    }

    /**
     * 根据openId获取订单信息
     *
     * @throws Exception 其他情况下发生的异常
     */
    public synchronized String requestOrdersData(String proxyId) throws Exception {
        if (config == null) {
            throw new IllegalArgumentException("ICGProxyManager not init");
        }
        String openId;
        try {
            // A failing open-id fetch becomes OPEN_FAIL and an empty one OPEN_UNKNOWN; neither
            // code stops the proxy.
            openId = config.fetchOpenId();
        } catch (Exception e) {
            throw buildException(EXCEPTION_CODE_OPEN_FAIL, e);
        }
        if (TextUtils.isEmpty(openId)) {
            throw buildException(EXCEPTION_CODE_OPEN_UNKNOWN, null);
        }
        String response;
        try {
            response = config.queryOrderByOpenId(openId, proxyId);
        } catch (Exception e) {
            LogUtil.e("根据openId查询有效订单失败", e);
            throw buildException(EXCEPTION_CODE_FAIL, e);
        }
        if (prepareProxy(response, proxyId, true)) {
            //成功则返回订单的json数据
            return response;
        }
        return null;
    }

    /**
     * 为HttpClient设置定向流量代理
     *
     * @param client 当前应用使用的HttpClient
     * @param get    待处理的HttpGet对象
     * @throws Exception 如果不可用则抛出异常
     */
    public void setProxyHttpClient(HttpClient client, HttpGet get) throws Exception {
        URI uri = get.getURI();
        if (uri == null) {
            throw new IllegalArgumentException("请求地址为空");
        }
        // As in the HttpPost overload, a missing port is taken as 80 for any scheme.
        int rp = uri.getPort() == -1 ? 80 : uri.getPort();
        if (checkProxyAvailable(uri.getHost(), rp)) {
            HttpHost proxy = new HttpHost(binding.order.getDomain(), Integer.parseInt(binding.order.getPort()));
            // Stored in the client's params, so later requests through this client also use the
            // proxy.
            client.getParams().setParameter(ConnRoutePNames.DEFAULT_PROXY, proxy);
            get.setHeader("X-Meteorq", buildAuthHeader(uri.getHost()));
        } else {
            LogUtil.d("不走代理，不对HttpGet做任何设置");
            clearSystemProxy();
        }
    }

    /**
     * 当前网络是否不使用代理
     *
     * @return boolean true为不使用代理，false为可使用代理
     */
    private boolean isDirectNet() {
        // Only NET_WIFI is direct; NET_MOBILE and NET_NONE both allow proxy attempts.
        return netState == NET_WIFI;
    }

    /**
     * 检查当前是否可以使用定向流量能力，3秒内复用上次的检查结果
     *
     * @param targetIp   远程目标IP地址
     * @param targetPort 远程目标Port
     * @return true为可用，false为不可用
     * @throws Exception 代理不可用时的异常
     */
    private synchronized boolean checkProxyAvailable(String targetIp, int targetPort) throws Exception {
        // The proxy is used only when it is open, the network is not direct and the target is not
        // blacklisted.
        if (proxyOpened && !isDirectNet() && !isBlocked(targetIp)) {
            long now = System.currentTimeMillis();
            // Within 3000 ms of the last good probe, no network is used, but an unusable order
            // throws ORDER and stops the proxy. Example: probe at 10000, call at 12500 gives 2500
            // < 3000, so the cached result is used; a call at 13000 probes again.
            if (now - lastCheckTime < 3000L) {
                if (!binding.order.isUsable()) {
                    throw buildException(EXCEPTION_CODE_ORDER, null);
                }
                return true;
            }
            // The probe does a SOCKS5 CONNECT to the proxy's own domain and port with a 5000 ms
            // read timeout and closes the socket at once; any exception skips the timestamp
            // update, so the next call probes again.
            Socks5Protocol.closeQuietly(connectThroughProxy(binding, binding.order.getDomain(),
                    Integer.parseInt(binding.order.getPort()), 5000));
            // now was taken before the probe, so the 3-second window counts from the start of the
            // handshake.
            lastCheckTime = now;
            // netState is checked again because it may have changed to Wi-Fi during the probe.
            if (!isDirectNet()) {
                LogUtil.d("当前可用定向流量能力");
                return true;
            }
        } else {
            LogUtil.d("当前不可以使用定向流量能力");
        }
        return false;
    }

    /**
     * 组装代理异常，必要时关闭定向流量能力
     *
     * @param code  uid定向流量异常代码
     * @param cause 原始异常
     * @return 代理异常
     */
    private ICGProxyException buildException(String code, Throwable cause) {
        // Only these three codes stop the proxy; all other codes leave it open.
        if (TextUtils.equals(code, EXCEPTION_CODE_ORDER) || TextUtils.equals(code, EXCEPTION_CODE_FROZEN)
                || TextUtils.equals(code, EXCEPTION_CODE_USER)) {
            LogUtil.d("抛出代理异常，需要关闭当前定向流量能力");
            stopProxy();
        }
        ICGProxyException exception = new ICGProxyException(code, cause);
        // A local copy keeps the null checks and reads on one session even if prepareProxy
        // replaces the field meanwhile.
        ProxySession binding = this.binding;
        if (binding != null) {
            ProxyOrderManager.ProxyOrder order = binding.order;
            if (order != null) {
                exception.setOrderId(order.getOrderId());
                exception.setOrderStatus(order.getOrderStatus());
                exception.setOrderBalance(order.getFlowBalance());
                // companyBalance is filled from the order's total flow.
                exception.setCompanyBalance(order.getTotalFlow());
                exception.setOrderDayUsed(order.getDayUsedFlow());
                exception.setDomain(order.getDomain());
                exception.setPort(order.getPort());
                exception.setKey(order.getOrderKey());
            }
        }
        LogUtil.d("抛出代理异常：" + code);
        return exception;
    }

    /**
     * 发送本地广播
     *
     * @param action 广播的action
     * @param data   广播附带的数据
     */
    private void sendBroadcast2(String action, Bundle data) {
        // Before init the context is null and the broadcast is silently dropped;
        // LocalBroadcastManager delivers only within this process.
        Context context = getContext();
        if (context == null) {
            return;
        }
        Intent intent = new Intent(action);
        if (data != null) {
            intent.putExtras(data);
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * 发送订单的应用对应的流量信息广播给外界应用
     */
    void broadcastLocalFlow() {
        try {
            Bundle flows = new Bundle();
            // saveFlowData fills the bundle, and the broadcast goes out only when it returns true;
            // any exception is logged and swallowed.
            if (registry != null && registry.saveFlowData(flows)) {
                sendBroadcast2(ICGProxyManager.ACTION_VPN_FLOW, flows);
            }
        } catch (final Exception e) {
            LogUtil.e("本地流量统计广播失败", e);
        }
    }

    /**
     * 应用用户流量信息
     *
     * @param binding 发生连接的代理订单信息类
     * @param info    socks5代理返回的定向流量信息
     */
    void applyTraffic(ProxySession binding, Socks5Protocol.Socks5Info info) {
        // A negative status in info, as opposed to the handshake return value, leaves the order
        // untouched.
        if (binding != null && binding.order != null && info != null && info.status >= 0) {
            LogUtil.d("应用uid（" + binding.sessionKey + ")" + "对应的订单(" + binding.proxyId + "）->日使用量：" + info.dayUsed
                    + "，订单剩余量：" + info.orderBalance + "，公司剩余流量:" + info.companyBalance + "，订单状态：" + info.status);
            ProxyOrderManager.ProxyOrder order = binding.order;
            order.setDayUsedFlow(info.dayUsed);
            order.setFlowBalance(info.orderBalance);
            //当前订单的状态
            order.setOrderStatus(info.status);
            // 绑定应用与订单的关联关系
            if (registry != null) {
                registry.bindAppToOrder(order, binding.boundApp);
                // With polling turned off (apiVersion 0 or less), every traffic update is
                // broadcast right away instead.
                if (config != null && this.config.getApiVersion() <= 0) {
                    broadcastLocalFlow();
                }
            }
        }
    }

    /**
     * 向平台请求刷新订单信息
     */
    boolean refreshBinding(ProxySession binding) {
        if (config != null && binding != null && binding.order != null) {
            LogUtil.d("代理管理类向平台请求更新订单：" + binding.proxyId + "的代理信息");
            // A refresh already in progress counts as success without a new request, so the caller
            // goes on to retry.
            if (binding.order.isRefreshing()) {
                return true;
            }
            // Each refresh spends one retry; once they run out this returns false and the caller
            // reports FAIL.
            if (binding.consumeRetry()) {
                String response = null;
                try {
                    binding.order.markRefreshing();
                    // The stored authorization flag chooses between the open-id query and the
                    // access-token query that uses the saved session key.
                    if (config.isAuthorized()) {
                        response = config.queryOrderByOpenId(config.getCallbackUrl(), binding.proxyId);
                    } else {
                        response = config.queryOrderByAccessToken(config.getSessionKey(), binding.proxyId);
                    }
                } catch (Exception e) {
                    LogUtil.e("刷新订单key失败", e);
                }
                // If the request failed, response is null and prepareProxy only logs the parse
                // error; true is returned either way, with verified set to false.
                prepareProxy(response, binding.proxyId, false);
                return true;
            }
        }
        return false;
    }

    /**
     * 处理主线程中收到的网络状态消息
     */
    private void handleNetMessage(Message msg) {
        // Runs on the main thread through MainHandler, so netState is written there and read from
        // request threads through the volatile field.
        LogUtil.d("代理管理类接收到消息：" + msg.what);
        switch (msg.what) {
            //移动网络
            case 100:
                netState = NET_MOBILE;
                break;
            //wifi网络
            case 101:
                netState = NET_WIFI;
                // Moving to Wi-Fi also clears the system proxy properties, but proxyOpened stays
                // set, so the proxy resumes once mobile data comes back.
                clearSystemProxy();
                break;
            //无网络条件
            case 102:
                netState = NET_NONE;
                break;
            default:
                break;
        }
        // The current netState is broadcast for every message, unknown codes included, with the
        // state unchanged in that case.
        Bundle data = new Bundle();
        data.putInt(ICGProxyManager.DATA_VPN_NET, netState);
        sendBroadcast2(ICGProxyManager.ACTION_VPN_NET, data);
    }

    /**
     * Points the process's HTTP(S) proxy, which WebViews use, at host:port; an empty host clears it.
     */
    private static final class WebViewProxy {
        static void setProxy(WebView view, String host, int port) {
            // Both schemes are always set or cleared together, and the port is stored as a decimal
            // string.
            String[] schemes = {"http", "https"};
            for (String scheme : schemes) {
                if (TextUtils.isEmpty(host)) {
                    System.clearProperty(scheme + ".proxyHost");
                    System.clearProperty(scheme + ".proxyPort");
                } else {
                    System.setProperty(scheme + ".proxyHost", host);
                    System.setProperty(scheme + ".proxyPort", String.valueOf(port));
                }
            }
        }
    }

    /**
     * 定向流量的主线程Handler
     */
    private static class MainHandler extends Handler {

        /**
         * If the reference has been cleared, handleMessage drops the message.
         */
        private SoftReference<ICGProxyManager> manager;

        MainHandler(ICGProxyManager manager) {
            // Bound to the main looper, so both network messages and the Runnables posted from
            // setProxyWebView run on the main thread.
            super(Looper.getMainLooper());
            this.manager = new SoftReference<ICGProxyManager>(manager);
        }

        @Override
        public void handleMessage(Message msg) {
            ICGProxyManager manager = this.manager.get();
            if (null != manager) {
                manager.handleNetMessage(msg);
            }
        }
    }

    /**
     * WebView加载UA定向流量的回调接口
     */
    public interface WebViewCallback {

        /**
         * 加载完毕
         */
        void onSetupFinish();

        /**
         * 加载失败
         *
         * @param exception 发生的异常
         */
        void onSetupFail(ICGProxyException exception);
    }
}
