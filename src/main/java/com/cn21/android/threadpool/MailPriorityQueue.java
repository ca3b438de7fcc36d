/*
 * Holds the pending tasks of one account and feeds them to an ExecScheduler through the ExecSource
 * interface. Tasks enter either a weight-ordered priority queue through add or a
 * first-in-first-out forced list through addForced. Each task is wrapped with its weight, tag and
 * CompletionListener. Adding a task asks the attached scheduler to schedule. The scheduler pulls
 * work through takeNextExecTask, which drains the forced list before the sorted queue, and reports
 * back through onExecComplete, which forwards to the task's listener. Cancel, cancelByTag and
 * changeWeight act only on the sorted queue.
 */
package com.cn21.android.threadpool;

import app.task.CancelableRunnable;

import com.cn21.android.threadpool.impl.CompletionListener;
import com.cn21.android.threadpool.impl.ExecSource;

import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.PriorityQueue;

/**
 * 按账号分片的优先级队列的实现
 * 
 */
public class MailPriorityQueue implements ExecSource {

	/**
	 * queue中任务的包装类
	 * 
	 * 在原任务的基础上添加一个表示优先级的权重
	 */
	private class RunnableWrap implements CancelableRunnable {
		int weight;
		CancelableRunnable runnable;
		Object tag;
		CompletionListener listener;
		
		public RunnableWrap(int weight, Object tag, CancelableRunnable runnable,
				CompletionListener listener) {
			super();
			// Rejects null up front, so cancel, isCancelled and run can delegate without checks.
			if(runnable == null){
				throw new IllegalArgumentException("CancellableRunnable can not null");
			}
			this.weight = weight;
			this.runnable = runnable;
			this.tag = tag;
			this.listener = listener;
		}

		@Override
		public void cancel() {
			runnable.cancel();
		}

		@Override
		public boolean isCancelled() {
			return runnable.isCancelled();
		}

		@Override
		public void run() {
			runnable.run();
		}
	}
	
	private long affinity;				//该MailPriorityQueue的账号
	private ExecScheduler scheduler;	//调度器
	
	private Comparator<RunnableWrap> defaultComparator = new Comparator<MailPriorityQueue.RunnableWrap>() {
		
				//优先级权重越大,则其实值越小.所以通过递减排序.
				@Override
				public int compare(RunnableWrap lhs, RunnableWrap rhs) {
					int wl = lhs.weight;
					int wr = rhs.weight;
					// Sorts in descending order. For weights 5 and 3, comparing the weight-5 task
					// with the weight-3 task returns 3 - 5 = -2, so the weight-5 task sits at the
					// head and is polled first. Equal weights return 0, and their relative order
					// is not fixed.
					return wr - wl;
				}
	};
	
	/**
	 * Iterating a PriorityQueue follows heap order, not sorted order, so only poll reliably yields
	 * the highest weight.
	 */
	private PriorityQueue<RunnableWrap> sortedTaskList = new PriorityQueue<MailPriorityQueue.RunnableWrap>(11, defaultComparator);
	private LinkedList<RunnableWrap> forcedTaskList = new LinkedList<MailPriorityQueue.RunnableWrap>();
	
	/**
	 * Leaves affinity at 0 and no scheduler, so added tasks trigger no scheduling until
	 * setScheduler attaches one.
	 */
	public MailPriorityQueue(){
		
	}
	
	public MailPriorityQueue(long affinity){
		this(affinity, null );
	}
	public MailPriorityQueue(long affinity, ExecScheduler scheduler){
		this.affinity = affinity;
		this.scheduler = scheduler;
		if(this.scheduler != null){
			this.scheduler.setExecSource(this);
		}
	}
	
	/**
	 * 添加任务到调度队列中进行调度
	 * @param run 任务
	 * @param weight 权重
	 * @param listener 完成后回调
	 */
	public void add(CancelableRunnable run, int weight, Object tag, CompletionListener listener ){
		boolean needSchedule = false;
		synchronized (sortedTaskList) {
			// offer returns true once the element is added, so every add leads to a schedule call
			// when a scheduler is set. That call is made after the lock is released.
			needSchedule = sortedTaskList.offer(new RunnableWrap(weight, tag , run, listener));
		}
		if(needSchedule && scheduler != null){
			scheduler.schedule();
		}
	}
	
	/**
	 * 添加任务到调度队列中进行调度.
	 * 
	 * 该任务会被添加到强制队列中，权重为10.
	 * 
	 * @param run 任务
	 * @param listener 完成后回调
	 */
	public void addForced(CancelableRunnable run, Object tag, CompletionListener listener ){
		boolean needSchedule = false;
		synchronized (forcedTaskList) {
			// The weight 10 is stored but plays no part in ordering, because the forced list is
			// served in arrival order.
			needSchedule = forcedTaskList.add(new RunnableWrap(10, tag, run, listener));
		}
		if(needSchedule && scheduler != null){
			scheduler.schedule();
		}
	}
	
	/**
	 * 取消任务
	 * @param run 要取消的任务
	 */
	public boolean cancel(CancelableRunnable run){
		RunnableWrap target = null;
		synchronized(sortedTaskList){
			// Matches by identity, not equals, and searches only the sorted queue. A task already
			// handed out, or one in the forced list, is not found, and the method returns false.
			for(RunnableWrap r : sortedTaskList){
				if(run == r.runnable){
					// Removing inside the for-each loop is safe only because the loop breaks right
					// after the removal.
					sortedTaskList.remove(r);
					target = r;
					break;
				}
			}
		}
		
		if(target != null){
			// Cancel and the listener run outside the lock, and the listener gets a null
			// exception.
			target.runnable.cancel();
			if(target.listener != null){
				target.listener.onComplete(target.runnable, target.tag, null);
			}
			return true;
		}
		
		return false;
	}
	
	public boolean cancelByTag(Object tag){
		// A null tag matches nothing. Any other tag is compared with equals, so every queued task
		// with an equal tag is removed.
		if(tag == null){
			return false;
		}
		
		List<RunnableWrap> cancelList = null;
		synchronized(sortedTaskList){
			for(Iterator<RunnableWrap> ite = sortedTaskList.iterator(); ite.hasNext();){
				RunnableWrap r = ite.next();
				if(tag.equals(r.tag)){
					if(cancelList == null){
						cancelList = new LinkedList<RunnableWrap>();
					}
					cancelList.add(r);
					// ite.remove keeps the iteration valid across several matches. The matches are
					// collected so that cancel and the listeners run after the lock is released.
					ite.remove();
				}
			}
		}
		
		if(cancelList != null && !cancelList.isEmpty()){
			for(RunnableWrap wr : cancelList){
				wr.runnable.cancel();
				if(wr.listener != null){
					wr.listener.onComplete(wr.runnable, wr.tag, null);
				}
			}
			return true;
		}else{
			return false;
		}
		

	}
	
	
	/**
	 * 更改优先级
	 * @param run 任务
	 * @param weight 新的权重
	 */
	public void changeWeight(CancelableRunnable run, int weight){
		synchronized(sortedTaskList){
			RunnableWrap target = null;
			for(RunnableWrap r : sortedTaskList){
				if(run == r.runnable){
					target = r;
					break;
				}
			}
			
			// PriorityQueue does not re-sort an element whose key changes in place. So the task is
			// removed, reweighted and offered again.
			if(target != null){
				sortedTaskList.remove(target);
				target.weight = weight;
				sortedTaskList.offer(target);
			}
		}		
	}
	
	public String getAffinity(){
		return "" + affinity;
	}
	
	/**
	 * 所需的协同执行的任务数量
	 */
	@Override
	public int getDesireCoExecCount() {
		int c = 0;
		// Locks forcedTaskList before sortedTaskList, the same order takeNextExecTask uses. Code
		// that holds both locks must keep this order, or two threads could deadlock.
		synchronized (forcedTaskList) {
			synchronized (sortedTaskList) {
				c = sortedTaskList.size() + forcedTaskList.size();
			}
		}
		return c;
	}
	
	public int getForceExecCount(){
		synchronized (forcedTaskList) {
			return forcedTaskList.size();
		}
	}
	
	public ExecScheduler getScheduler(){
		return scheduler;
	}

	/**
	 * 是否存在需强制执行的任务
	 */
	@Override
	public boolean hasForceExecTask() {
		synchronized(forcedTaskList){
			return !forcedTaskList.isEmpty();
		}
	}
	
	/**
	 * 一个任务完成
	 * @param scheduler 执行该任务的调度器
	 * @param runnable 任务
	 */
	@Override
	public void onExecComplete(ExecScheduler scheduler, Runnable runnable, Exception e) {
		// Only objects handed out by takeNextExecTask are RunnableWrap instances; other runnables
		// are ignored. The listener receives the unwrapped task and its tag.
		if(runnable instanceof RunnableWrap){
			RunnableWrap wr = (RunnableWrap)runnable;
			if(wr.listener != null){
				wr.listener.onComplete(wr.runnable, wr.tag, e);
			}
		}
	}
	
	/**
	 * 修改所属账号
	 */
	public void setAffinity(long affinity){
		this.affinity = affinity;
	}
	
	public void setScheduler(ExecScheduler scheduler){
		this.scheduler = scheduler;
		if(this.scheduler != null){
			this.scheduler.setExecSource(this);
		}
	}

	/**
	 * 获取一个任务用于执行
	 * @param forceExec 为true表示只获取强制执行队列中的任务，为false时强制队列为空才从排序队列中获取任务
	 */
	@Override
	public Runnable takeNextExecTask(ExecScheduler sche, boolean forceExec) {
		// When forceExec is true, only the forced list is consulted, so a non-empty sorted queue
		// still yields null.
		if(forceExec){
			synchronized (forcedTaskList) {
				if(!forcedTaskList.isEmpty()){
					return forcedTaskList.poll();
				}
				return null;
			}
		}else{
			synchronized(forcedTaskList){
				// The forced lock is held while falling back to the sorted queue, so a concurrent
				// addForced waits until this call returns.
				Runnable r = forcedTaskList.poll();
				if(r == null){
					//强制队列中为空，才会从排序队列中获取任务
					synchronized (sortedTaskList) {
						r = sortedTaskList.poll();
					}
				}
				return r;
			}
		}
	}
}
