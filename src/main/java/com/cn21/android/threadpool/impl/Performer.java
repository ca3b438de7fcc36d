package com.cn21.android.threadpool.impl;

import com.fsck.k9.Account;

/**
 * 编排线程池执行的任务
 * 
 * 用于在不同接口间统一任务的类型，并将一些较通用的API提取公用
 * 
 */
public interface Performer {
    /**
     * 目标账号
     * @param account 账号
     */
    public Performer account(Account account);
    /**
     * 目标账号
     * @param affinity 账号id
     */
    public Performer affinity(long affinity);
    
    /**
     * Like the other setters, returns a Performer so calls can be chained.
     */
    public Performer exec(Runnable runnable);
    
    /**
     * 是否为强制执行的任务.
     * @param d 强制执行?
     */
    public Performer atOnce(boolean d);
    /**
     * 优先级，较大的数字拥有较高的优先级
     * @param w 优先级数字
     */
    public Performer weight(int w);
    
    /**
     * 标记
     * @param t 标记
     */
    public Performer tag(String t);
    
    public Performer operation(int operationId);
    
    /**
     * The getters return boxed types. Check for null before unboxing, or a NullPointerException
     * follows.
     */
    public Account getAccount() ;
    public Long getAffinity();
    public Boolean isForce();
    public Integer getWeight();
    public String getTag();
    public Integer getOperationId();
}
