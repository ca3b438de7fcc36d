/*
 * Carries a single boolean, existsOrderAccount, which defaults to false.
 */
package com.cyrovio.mailapp.mailapi.data;

/**
 * 用户是否开通流量包服务
 */
public class OrderFlowconCheckInfo {
    public boolean existsOrderAccount;
}
