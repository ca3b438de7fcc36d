/*
 * Holds the result of an order query and picks an order bound to a given app, where bindApps is a
 * pipe-separated list of apps. Both lookups give a negative answer for an empty app, a result code
 * other than 10000, or an empty detail list. getFirstEffectiveOrder also requires status 3 and a
 * positive balance and duration, while isEffectiveOrder accepts any listed match.
 */
package com.cyrovio.mailapp.mailapi.data;

import android.text.TextUtils;

import java.util.ArrayList;

public class FlowconOrderDatas {

    /**
     * Non-final statics: getFirstEffectiveOrder reads GET_ORDER_SUCCESS on each call, whereas
     * isEffectiveOrder compares against the literal 10000.
     */
    public static int GET_ORDER_SUCCESS = 10000 ;
    public static int HAS_EXCEPTION =  1 ;
    public static int ORDER_EXPIRE = 5; // 订单到期
    public static int ORDER_USED_OUT = 6; // 订单流量已使用完毕

    //空订单
    public boolean emptyOrder;

    public int resCode;
    public String resMsg;
    //是否有异常信息
    public int hasexception;
    public int orderStatus;
    public int exceptionCode;
    public ArrayList<OrderBindData> detail;

    public class OrderBindData {
        public String domain;
        public String phoneId;
        public String orderId;
        public String flowPackageId;
        public String orderKey;
        public String bindApps;
        public String bindAppNames;
        //订单生命状态　1->订购进行中，2->订购失败，3->订购成功，0->其它异常状态
        public int orderStatus;
        public int maxBindNum;
        public String port;
        public int keyEffectiveDuration;
        public int dayUsedFlow;
        public int flowBalance;
    }

    public OrderBindData getFirstEffectiveOrder(String app) {
        if (TextUtils.isEmpty(app)) {
            return null;
        }
        //订单获取失败了
        if (this.resCode != GET_ORDER_SUCCESS) {
            return null;
        }
        if (this.detail == null || this.detail.size() == 0) {
            return null;
        }
        String[] splits;
        for (OrderBindData order : detail) {
            if (TextUtils.isEmpty(order.bindApps)) {
                continue;
            }
            // split takes a regex, so the pipe is escaped; an unescaped | would split between
            // every character. Example: "mail||cloud" yields mail, an empty piece that the next
            // check skips, and cloud.
            splits = order.bindApps.split("\\|");
            for (String theapp : splits) {
                if (TextUtils.isEmpty(theapp)) {
                    continue;
                }
                if (theapp.equals(app)) {
                    //订单开通成功
                    if(order.orderStatus == 3){
                        // 余量和有效期都大于0才算有效
                        if (order.flowBalance > 0 && order.keyEffectiveDuration > 0) {
                            // Returns the first order, in detail list order, that passes these
                            // checks. A matching order that fails them does not stop the scan of
                            // later orders.
                            return order;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * 判断订单是否有效，返回true有效
     * @param app
     * @return
     */
    public boolean isEffectiveOrder(String app) {
        if (TextUtils.isEmpty(app)) {
            return false;
        }
        //订单获取失败了
        if (this.resCode != 10000) {
            return false;
        }
        if (this.detail == null || this.detail.size() == 0) {
            return false;
        }
        String[] splits;
        for (OrderBindData order : detail) {
            if (TextUtils.isEmpty(order.bindApps)) {
                continue;
            }
            splits = order.bindApps.split("\\|");
            for (String theapp : splits) {
                if (TextUtils.isEmpty(theapp)) {
                    continue;
                }
                if (theapp.equals(app)) {
                    // Unlike getFirstEffectiveOrder, a match alone is enough here, whatever
                    // orderStatus, flowBalance or keyEffectiveDuration hold.
                    return true;
                }
            }
        }
        return false;
    }
}
