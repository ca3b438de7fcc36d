/*
 * Keeps the in-memory model of traffic orders and the apps bound to them, rebuilt from server
 * responses by updateOrders. updateOrders parses the order list and creates or updates ProxyOrder
 * entries by order id. For orders in status 3 it also creates ProxyApp entries keyed by the app's
 * decimal uid. Entries not marked active during a pass are dropped when the response is verified,
 * and then each active flag is reset for the next pass. ProxyOrder also acts as a monitor: threads
 * that find it refreshing block in awaitReady until updateOrder or finishRefresh wakes them.
 */
package com.cn21.flowcon.sdk;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.cn21.flowcon.utils.AppUtil;
import com.cn21.flowcon.utils.LogUtil;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public method on the manager is synchronized on the manager, and the private helper runs
 * only inside updateOrders, so the three maps are read and changed under that one lock. The nested
 * classes synchronize on their own instances.
 */
public class ProxyOrderManager implements Serializable {
    /**
     * 封装所有的订单信息，key为对应的订单号。只有订单的状态为3时才会创建与之对应的ProxyApp对象。
     */
    private HashMap<String, ProxyOrder> ordersById;  // 初始不创建容量

    /**
     * 封装了所有需要管理的应用<br/>
     * key为应用的uid，value为管理的应用对象。
     */
    private HashMap<String, ProxyApp> appsByUid; // 初始不创建容量

    /**
     * 存储当前每个代理应用对应代理的订单。用于实时消耗应用的流量并汇总到每个订单。
     */
    private HashMap<ProxyApp, ProxyOrder> appOrderMap; // 不重复的应用对应不同的订单

    /**
     * A null order or app is ignored. ProxyApp equality uses uidKey and orderId together, so the
     * same uid under a different order id becomes a separate key, while binding the same pair
     * again replaces its order.
     */
    synchronized void bindAppToOrder(ProxyOrder order,ProxyApp app) {
        if(order == null || app == null) {
            return ;
        }

        appOrderMap.put(app,order);
    }

    /**
     * 获取当前所有的代理应用
     */
    private List<ApplicationInfo> getTargetAppList(Context context,String respApps,ProxyOrder order) {
        // Returns null when limited mode finds no app names or when the lookup throws, so the
        // caller must check for null before iterating.
        List<ApplicationInfo> appList = null; // 初始容量默认0
        try {
            PackageManager pm = context.getPackageManager();
            // Reads the field that updateOrders sets just before this call, so the mode comes from
            // the order currently being processed.
            if(unlimitedBind) {
                // 不限制指定应用数量
                appList = pm.getInstalledApplications(0);

            }else {
                // 限制数量，则挨个判断。
                if (TextUtils.isEmpty(respApps) ) { // 该订单不再指定应用
                    return appList;
                }

                // 包名相互之间用"|"分开，所以要用"\\"转义
                String[] packages = respApps.split("\\|");
                appList = new ArrayList<ApplicationInfo>(packages.length);

                for (String aPackage : packages) {
                    ApplicationInfo info = AppUtil.getApplicationInfo(context, aPackage);
                    if (info != null) {
                        appList.add(info);
                    }
                }
            }

        }catch(Exception e) {
            // 获取应用列表异常，避免影响上层处理
            LogUtil.e("获取可代理应用列表失败",e);
        }
        return appList;
    }

    /**
     * 是否不限制可以绑定的应用的数量
     *  true，不限制，代理所有已安装应用
     *  false，限制为订单指定的应用
     */
    private boolean unlimitedBind = false;

    public ProxyOrderManager() {
        ordersById = new HashMap<String, ProxyOrder>(0);
        appsByUid = new HashMap<String, ProxyApp>(0);
        appOrderMap = new HashMap<>(0);
    }


    /**
     * Writes one string per bound app/order pair into the bundle and returns true. Returns false
     * for a null bundle or when nothing is bound.
     */
    public synchronized boolean saveFlowData(Bundle outState) {
        if(outState == null) {
            return false;
        }

        Set<Map.Entry<ProxyApp,ProxyOrder>> entrySet = appOrderMap.entrySet();
        if(entrySet.isEmpty()) {
            // 当前没有应用消耗定向流量
            LogUtil.d("当前没有应用消耗定向流量");
            return false;
        }

        // 将应用+订单+状态信息插入
        ArrayList<String> dataList = new ArrayList<>(entrySet.size());
        for(Map.Entry<ProxyApp,ProxyOrder> entry : entrySet) {
            ProxyApp key = entry.getKey();
            ProxyOrder value = entry.getValue();

            // Null keys or values are skipped without failing the whole save.
            if(key == null || value == null) {
                continue;
            }

            // Each entry has the form uidKey|packageName|label|orderId|dayUsedFlow|flowBalance,
            // for example 10123|com.a|A|o1|2048|4096, with the flows in bytes.
            dataList.add(new StringBuilder(key.getUidKey())
                    .append("|").append(key.getPackageName()).append("|").append(key.getLabel()).append("|") // key信息
                    .append(value.getOrderId()).append("|").append(value.getDayUsedFlow()).append("|").append(value.getFlowBalance()) // value信息
                    .toString());
        }
        // Clearing makes each save consume the bindings. They must be bound again through
        // bindAppToOrder before the next save can return true.
        appOrderMap.clear(); // 全部删除所有的。每个应用对应的订单有可能变动

        outState.putStringArrayList("vpn_data_flow_list",dataList);

        return true;
    }

    /**
     * 批量更新当前的应用和订单
     */
    public synchronized void updateOrders(Context context,OpenApiClient.ApiResponse response,String updateOrderId) {
        // A null response changes nothing, not even refresh flags. Near the end, the response's
        // fromCache flag is reused to report whether any new app was added in this pass.
        if (response == null ) {
            return ;
        }

        // 请求失败时结束指定订单的刷新状态
        if(!response.isSuccess()) {
            // On a failed request only the named order's waiters are released; the maps are left
            // as they were.
            ProxyOrder forceOrder = getOrder(updateOrderId);
            if(forceOrder != null) {
                forceOrder.finishRefresh(); // 订单更新将该订单可能处于刷新状态的标记去掉。
            }
            return ;
        }

        // detail可能是订单数组，也可能是包含accessToken和orders的对象
        JSONObject json = response.getJson();
        JSONArray detail = null;
        if (json != null) {
            // detail may be an array of orders or an object wrapping accessToken and orders. Any
            // other type, or a missing key, leaves detail null.
            Object detailObject =  json.opt("detail");
            if(detailObject instanceof  JSONArray) {
                detail = (JSONArray) detailObject;

            }else if(detailObject instanceof JSONObject) {
                JSONObject tmpDetailObject = (JSONObject) detailObject;

                // 保存云端返回的accessToken
                response.setPayloadData(tmpDetailObject.optString("accessToken"));

                // optJSONArray yields null when orders is missing or not an array, which falls
                // into the empty branch below.
                detail = tmpDetailObject.optJSONArray("orders");
            }
        }

        // 是否新增了代理应用
        boolean hasApplicationChange = false;

        // With nothing to process, only the named order's refresh is ended. The cleanup loops
        // below still run, so orders and apps not marked active since the last reset are removed
        // when the response is verified.
        if (detail == null || detail.length() <= 0) {
            ProxyOrder forceOrder = getOrder(updateOrderId);
            if(forceOrder != null) {
                forceOrder.finishRefresh();
            }
        }else {
            JSONObject orderObject;
            ApplicationInfo applicationInfo;

            String orderId;
            String flowPackageId;
            int tmpOrderStatus;
            String applicationId; // 原始的代理应用包列表。
            String tmpDomain;
            String tmpPort;
            String tmpOrderKey;
            long dayUsedFlow;
            long flowBalance;
            String phoneId;

            // 绑定模式由本次响应中的订单决定
            unlimitedBind = false;
            // Orders are processed in array order. The loop stops after the first status-3 order
            // whose maxBindNum is -1, because that order already binds every installed app.
            for (int i = 0, n = detail.length(); i < n; i++) {
                orderObject = detail.optJSONObject(i);
                if (orderObject == null) {
                    continue;
                }

                orderId = orderObject.optString("orderId");
                // 指定了订单号时只处理该订单
                if (!TextUtils.isEmpty(updateOrderId) && !TextUtils.equals(orderId, updateOrderId)) {
                    LogUtil.d("更新监控的过程中发现当前订单号和指定订单号不一致");
                    continue;
                }

                
                flowPackageId = orderObject.optString("flowPackageId");
                // optInt returns 0 for a missing or non-numeric status, so such an order never
                // enters the status-3 binding branch.
                tmpOrderStatus = orderObject.optInt("orderStatus");
                applicationId = orderObject.optString("bindApps");
                tmpDomain = orderObject.optString("domain");
                tmpPort = orderObject.optString("port");
                tmpOrderKey = orderObject.optString("orderKey");

                // optInt yields 0 for missing fields. Multiplying by 1024L widens to long before
                // the product, so 3000 KB becomes 3072000 bytes without int overflow.
                flowBalance = orderObject.optInt("flowBalance") * 1024L; // 单位KB.这里转换为字节
                dayUsedFlow = orderObject.optInt("dayUsedFlow") * 1024L; // 单位KB.这里转换为字节
                
                phoneId = orderObject.optString("phoneId");

                // 创建新的订单
                ProxyOrder order = getOrder(orderId);
                // Only a newly created order takes the server's balance. An existing order keeps
                // its local flowBalance and refreshes only dayUsedFlow.
                if (order == null) {
                    order = new ProxyOrder(orderId, flowPackageId);
                    // 新的订单设置流量
                    order.setDayUsedFlow(dayUsedFlow);
                    order.setFlowBalance(flowBalance);

                    putOrder(orderId, order);

                }else {
                    order.setDayUsedFlow(dayUsedFlow);
                }

                order.setPhoneId(phoneId);

                // Marking the order active here keeps it from being removed in the cleanup pass
                // below.
                order.setActive(true);
                // 同时更新订单信息和标记更新完成
                order.updateOrder(tmpOrderStatus, tmpDomain, tmpPort, tmpOrderKey);


                // 仅订单状态为3时绑定应用
                if (tmpOrderStatus == 3) {
                    // maxBindNum为-1表示不限制绑定应用数量
                    unlimitedBind = orderObject.optInt("maxBindNum") == -1;

                    // Because unlimitedBind was just set from this order's maxBindNum, this order
                    // decides between binding every installed app and binding only its listed
                    // packages.
                    List<ApplicationInfo> targetApplicationList = getTargetAppList(context,applicationId,order);
                    PackageManager pm = context.getPackageManager();
                    if(targetApplicationList != null) {
                        for (ApplicationInfo appInfo : targetApplicationList) {
                            // 跳过空对象和uid为0的应用
                            if(appInfo == null || appInfo.uid == 0) {
                                continue;
                            }
                            String uidKey = Integer.toString(appInfo.uid);

                            // 创建对应的应用信息
                            ProxyApp app = getApp(uidKey);
                            // A new app sets hasApplicationChange. An existing app is re-pointed
                            // to this order id, so when orders overlap, the last order in the
                            // array wins.
                            if (app == null) {
                                // 创建应用
                                app = new ProxyApp(appInfo.uid, appInfo.packageName, appInfo.loadLabel(pm).toString());
                                app.setOrderId(orderId);
                                app.setUidKey(uidKey);

                                putApp(uidKey, app);
                                hasApplicationChange = true;
                            }else {
                                // 已经存在的应用，更新订单号
                                app.setOrderId(orderId);
                                app.setStale(false);
                            }

                            // 标记活跃
                            app.setActive(true);
                        }
                    }
                }

                if(unlimitedBind) {
                    // Full binding already covers every installed app, so later orders in the
                    // array are not read.
                    break;// 当前代理模式全量代理，不需要获取其他应用代理情况
                }
            }

            // 指定的订单可能不在返回结果中，同样结束其刷新状态
            ProxyOrder forceOrder = getOrder(updateOrderId);
            // Ends the named order's refresh even when it was missing from the response, so
            // threads waiting on it in awaitReady wake up.
            if(forceOrder != null) {
                forceOrder.finishRefresh();
            }
        }

        // 移除未激活的订单和应用，并重置活跃标记
        Iterator<Map.Entry<String,ProxyOrder>> orderIterator = ordersById.entrySet().iterator();
        ProxyOrder orderValue;
        // Entries are removed through the iterator; removing them from the map directly during
        // iteration would throw ConcurrentModificationException.
        while(orderIterator.hasNext()) {
            orderValue = orderIterator.next().getValue();
            if(orderValue == null) {
                orderIterator.remove();
                continue;
            }

            // Removal needs a verified response; otherwise the inactive order survives. Either way
            // the flag is reset below, so the next pass starts from false.
            if(!orderValue.isActive()) {
                // 删除
                if(response.isVerified()) {
                    orderIterator.remove();
                }
            }

            // 标记非活跃
            orderValue.setActive(false);
        }

        // Apps follow the same mark-and-sweep as orders, using the active flags set in the binding
        // loop above.
        Iterator<Map.Entry<String,ProxyApp>> appIterator = appsByUid.entrySet().iterator();
        ProxyApp appValue;
        while(appIterator.hasNext()) {
            appValue = appIterator.next().getValue();
            if(appValue == null) {
                appIterator.remove();
                continue;
            }

            if(!appValue.isActive()) {
                // An inactive app is also dropped on an unverified response when its order id
                // equals the order just refreshed.
                if(response.isVerified() || TextUtils.equals(appValue.getOrderId(),updateOrderId)) {
                    appIterator.remove();
                }
            }

            // 标记非活跃
            appValue.setActive(false);
        }

        // 标记是否新增了应用
        response.setFromCache(hasApplicationChange);
    }

    /**
     * Plain HashMap lookup under the manager lock; an unknown id gives null.
     */
    public synchronized ProxyOrder getOrder(String orderId) {
        return ordersById.get(orderId);
    }

    public synchronized void putOrder(String orderId,ProxyOrder order) {
        ordersById.put(orderId,order);
    }

    /**
     * 根据uid对应的key获取应用
     */
    public synchronized ProxyApp getApp(String uidKey) {
        return appsByUid.get(uidKey);
    }

    public synchronized void putApp(String uidKey,ProxyApp app) {
        appsByUid.put(uidKey,app);
    }


    /**
     * 订单信息，包含订单状态、代理参数和流量信息
     */
    public static final class ProxyOrder implements Serializable{
        private String orderId; // 订单编号
        private String flowPackageId; // 流量包id
        private int orderStatus; // 订单状态
        private String domain; // 服务器的域名
        private String port; // 服务器端口
        private String orderKey;

        private long flowLimit = 0;
        private long dayUsedFlow = 0; // 订单当天已经使用的流量，单位：字节
        private long flowBalance = 0; // 订单剩余流量，单位：字节
        private long totalFlow = 0;

        // 订单对应的手机id
        private String phoneId;


        /**
         * Set to true when the order appears in a response; updateOrders resets it to false at the
         * end of every pass.
         */
        private boolean active = false;

        /**
         * 当前的订单是否处于刷新过程中
         */
        private AtomicBoolean refreshing = new AtomicBoolean(false);

        public ProxyOrder(String orderId,String packageId) {
            this.orderId = orderId;
            this.flowPackageId = packageId;
        }


        public boolean isActive() {
            // Unlike the flow and proxy fields, active and phoneId are read and written without
            // the order's lock.
            return active;
        }

        /**
         * 订单当天已使用的流量
         */
        public synchronized long getDayUsedFlow() {
            return dayUsedFlow;
        }

        /**
         * 订单剩余流量
         */
        public synchronized long getFlowBalance() {
            return flowBalance;
        }

        /**
         * 订单总流量
         */
        public synchronized long getTotalFlow() {
            return totalFlow;
        }

        /**
         * 代理服务器的域名
         */
        public synchronized String getDomain() {
            return domain;
        }

        /**
         * 代理服务器的端口
         */
        public synchronized String getPort() {
            return port;
        }

        /**
         * 订单密钥
         */
        public synchronized String getOrderKey() {
            return orderKey;
        }

        /**
         * 当前订单的状态
         */
        public synchronized int getOrderStatus() {
            return orderStatus;
        }

        /**
         * 获取订单号
         */
        public String getOrderId() {
            return orderId;
        }


        /**
         * 获取手机id
         */
        public String getPhoneId() {
            return phoneId;
        }

        /**
         * 当前订单是否正在刷新中
         */
        public boolean isRefreshing() {
            return refreshing.get();
        }

        /**
         * 标记订单正在刷新
         */
        public void markRefreshing() {
            // A caller sets this before a refresh. It is cleared by updateOrder, by finishRefresh,
            // or by a failed wait inside awaitReady.
            refreshing.set(true);
        }

        /**
         * 等待订单刷新完成，返回订单的代理参数是否可用
         */
        public synchronized boolean awaitReady() {
            // 代理刷新中
            while(refreshing.get()) {
                // Rechecks the flag after every wakeup, so spurious or unrelated wakeups keep
                // waiting. wait releases this order's lock, which lets updateOrder or
                // finishRefresh run and notify.
                try {
                    LogUtil.d("等待 " + flowPackageId + " 订单的代理更新");

                    // 等待检查刷新
                    this.wait();
                    LogUtil.d("结束 " + flowPackageId + " 订单的代理更新");
                }catch(Exception e) {
                    // 异常时取消刷新标记
                    LogUtil.log(e);
                    // On InterruptedException or any other wait failure the flag is cleared. That
                    // ends the loop for this waiter and for later ones.
                    refreshing.set(false);
                }
            }
            // Ready means status 3 with non-empty domain, port and key. A refreshed order that
            // lacks any of these returns false.
            return orderStatus == 3 && !TextUtils.isEmpty(domain) && !TextUtils.isEmpty(port) && !TextUtils.isEmpty(orderKey);
        }


        /**
         * 结束订单刷新，并唤醒所有等待的线程
         */
        public synchronized void finishRefresh() {
            // Runs under the order's lock because notifyAll requires the monitor to be held.
            refreshing.set(false);

            // 标记订单刷新完成
            notifyAll();
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        /** Usable: an order in status 3 that still has flow left. */
        public synchronized boolean isUsable() {
            // Because setFlowBalance clamps values at or below zero to 0, a used-up order fails
            // the balance test even in status 3.
            return orderStatus == 3 && flowBalance > 0;
        }

        public synchronized void setDayUsedFlow(long dayUsedFlow) {
            this.dayUsedFlow = dayUsedFlow;
        }

        public synchronized void setOrderStatus(int orderStatus) {
            this.orderStatus = orderStatus;
        }

        public void setPhoneId(String phoneId) {
            this.phoneId = phoneId;
        }

        public synchronized void setFlowBalance(long flowBalance) {
            // Example: -512 is stored as 0, so the balance is never negative.
            if(flowBalance <= 0) {
                // 流量用光，可用流量也是0
                flowBalance = 0;
            }

            this.flowBalance = flowBalance;
        }

        /**
         * 更新订单状态和代理参数，并结束刷新
         */
        public synchronized void updateOrder(int orderStatus,String toolDomain,String toolPort,String orderKey) {
            // The fields are set and the flag is cleared under one lock, so a waiter woken by
            // notifyAll sees the new proxy parameters.
            this.orderStatus = orderStatus;
            this.domain = toolDomain;
            this.port = toolPort;
            this.orderKey = orderKey;

            // 标记订单刷新完成
            refreshing.set(false);
            notifyAll();
        }
    }

    /**
     * 所有需要代理的应用对象。如果是全量代理，则会存在所有应用
     */
    public static final class ProxyApp implements Serializable  {
        private String label; // 应用名
        private int uid; // uid
        private String uidKey; // uid对应的key
        private String packageName; // 包名

        private boolean stale = false;

        /**
         * 是否活跃
         */
        private boolean active = false;

        /**
         * 该应用所在订单的订单编号。可能为null
         */
        private String orderId = null;

        public ProxyApp(int uid, String packageName, String label) {
            this.uid = uid;
            this.label = label;
            this.packageName = packageName;
        }

        /**
         * uid对应的key
         */
        public String getUidKey() {
            return uidKey;
        }

        /**
         * 是否活跃
         */
        public boolean isActive() {
            return active;
        }

        /**
         * 获取当前应用对应的订单号
         */
        public synchronized String getOrderId() {
            return orderId;
        }

        /**
         * 获取应用名
         */
        public String getLabel() {
            return label;
        }

        /**
         * 获取应用的包名
         */
        public String getPackageName() {
            return packageName;
        }

        @Override
        public boolean equals(Object obj) {
            // Equality and hashCode both use uidKey and orderId, so an app's hash depends on its
            // current order id.
            if (this == obj) return true;
            if (obj == null || getClass() != obj.getClass()) return false;

            ProxyApp proxyApp = (ProxyApp) obj;
            return TextUtils.equals(uidKey,proxyApp.uidKey) && TextUtils.equals(orderId,proxyApp.orderId);
        }

        @Override
        public int hashCode() {
            int result = (orderId != null ? orderId.hashCode() : 0);
            result = 31 * result + (uidKey != null ? uidKey.hashCode() : 0);
            return result;
        }

        /**
         * 设置uid对应的key
         */
        public void setUidKey(String uidKey) {
            this.uidKey = uidKey;
        }

        /**
         * 设置该应用对应的订单
         */
        public synchronized void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        /**
         * 设置是否活跃
         */
        public void setActive(boolean active) {
            this.active = active;
        }

        public void setStale(boolean stale) {
            this.stale = stale;
        }

    }
}
