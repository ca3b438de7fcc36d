package com.cn21.android.threadpool.impl;

import com.cn21.android.threadpool.ExecScheduler;

/**
 * 任务队列的接口. 
 * 
 * （常用于维护一个带优先级而各自相关联的任务队列，并为线程池提供任务.例如:以账号维护的请求队列，每次从多个这样的队列中获取
 * 一个任务进行加载.以实现账号间的并发）
 */
public interface ExecSource {

	/**
	 * 获取一个需执行的任务
	 * @param forceOnly 为true时只获取强制执行的任务
	 * @return 任务，如果为null则意味此队列中无需执行的任务
	 */
	public Runnable takeNextExecTask(ExecScheduler scheduler, boolean forceOnly);
	
	/**
	 * 一个任务完成后的回调
	 * @param scheduler 执行该任务的调度器.
	 * @param runnable 该任务
	 */
	public void onExecComplete(ExecScheduler scheduler , Runnable runnable , Exception e);
	
	/**
	 * 需协同执行的任务数
	 */
	public int getDesireCoExecCount();
	
	/**
	 * 是否包含标记为强制执行的任务.
	 * 
	 * 主要用于优先调度队列中的任务
	 * @return false:队列中没有标记为强制执行的任务, true:队列中有标记为强制执行的任务
	 */
	public boolean hasForceExecTask();
}
