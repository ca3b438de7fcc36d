/*
 * Carries a library failure as a checked exception tagged with a string code. The thrower can
 * attach order and proxy details through setters before throwing: domain, port, key, order id,
 * status, balances and day usage. The catcher reads them back through the getters. Each
 * constructor sets only the code, plus a message or cause, and every other field keeps its default
 * until its setter is called.
 */
package com.cn21.flowcon.sdk;

/**
 * 库的异常处理类。<br/>
 * <br/>
 * 如果使用库的过程中有异常，则会抛出该异常对象。获取异常码即可知道是什么原因抛出的这个异常。<br/>
 */
public class ICGProxyException extends Exception {
    private String domain;
    private String port;
    private String key;
    private String orderId; // 订单号。可能为null
    /**
     * Stays -1 unless setOrderStatus is called, so a catcher can tell that no status was attached.
     */
    private int orderStatus = -1; // 订单状态。默认为-1
    private long orderBalance; // 订单剩余流量
    private long companyBalance; // 公司剩余流量
    private long orderDayUsed;
    private String exceptionCode; // 异常码

    //构造方法，只传入异常码
    public ICGProxyException(String code) {
        // Nothing is passed to Exception here, so getMessage returns null for exceptions built
        // this way.
        this.exceptionCode = code;
    }
    //构造方法，传入了异常码和异常描述
    public ICGProxyException(String code, String message) {
        super(message);
        this.exceptionCode = code;
    }

    //构造方法，传入了异常码和错误
    public ICGProxyException(String code, Throwable t) {
        // Passing the cause to super makes getMessage return the cause's toString, following
        // Throwable's rules; a null cause gives a null message.
        super(t);
        this.exceptionCode = code;
    }

    //获取公司流量余额
    public long getCompanyBalance() {
        return companyBalance;
    }

    //获取代理域名
    public String getDomain() {
        return domain;
    }

    //获取异常码
    public String getExceptionCode() {
        return exceptionCode;
    }

    //获取订单密钥
    public String getKey() {
        return key;
    }

    //获取订单流量余额
    public long getOrderBalance() {
        return orderBalance;
    }

    //获取订单当日已使用的流量
    public long getOrderDayUsed() {
        return orderDayUsed;
    }

    //获取订单号
    public String getOrderId() {
        return orderId;
    }

    //获取订单状态
    public int getOrderStatus() {
        return orderStatus;
    }

    //获取代理端口
    public String getPort() {
        return port;
    }

    //设置公司流量余额
    public void setCompanyBalance(long companyBalance) {
        this.companyBalance = companyBalance;
    }

    //设置代理的域名
    public void setDomain(String domain) {
        this.domain = domain;
    }

    //设置订单密钥
    public void setKey(String key) {
        this.key = key;
    }

    //设置订单流量余额
    public void setOrderBalance(long orderBalance) {
        this.orderBalance = orderBalance;
    }

    //设置订单当日流量使用
    public void setOrderDayUsed(long orderDayUsed) {
        this.orderDayUsed = orderDayUsed;
    }

    //设置订单号
    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    //设置订单状态
    public void setOrderStatus(int orderStatus) {
        this.orderStatus = orderStatus;
    }

    //设置代理端口
    public void setPort(String port) {
        this.port = port;
    }
}
