/*
 * Routes mail work into one priority queue per affinity. performer returns a builder whose exec
 * fills in the affinity from the account's email domain via TaskQueueConfiguration (2 when the
 * domain is not configured) and a weight of 1 if none was set. exec then gets or creates the queue
 * for that affinity, whose scheduler shares the one thread provider and takes its concurrency
 * limit from the domain's count (3 by default), and adds the work as forced or weighted. init must
 * run first; before it, getTaskQueue returns null and exec queues nothing.
 */
package com.cn21.android.threadpool;

import app.task.CancelableRunnable;

import com.cn21.android.threadpool.TaskQueueConfiguration.ConfigData;
import com.cn21.android.threadpool.impl.CompletionListener;
import com.cn21.android.threadpool.impl.Performer;
import com.fsck.k9.Account;

import java.util.HashMap;
import java.util.Map;

/**
 * 邮件执行管理器
 */
public class MailExecManager {
	public  ExecThreadProvider threadPool;
	public  Map<String, MailPriorityQueue> mailTaskQueues;
	private PerformerImpl performer;
	/**
	 * Replaced by the loaded configuration in init; it maps an email domain to its affinity and
	 * queue count.
	 */
	HashMap<String, ConfigData> mTaskConfiMap = new HashMap<String, TaskQueueConfiguration.ConfigData>();

	/**
	 * 获取执行器数量
	 * 
	 * @param affinity
	 */
	public int getMaxCoExecTasksCount(long affinity) {
		// Returns 0 until a queue has been created for this affinity.
		if (mailTaskQueues != null) {
			MailPriorityQueue queue = mailTaskQueues.get(String.valueOf(affinity));
			if (queue != null && queue.getScheduler() != null) {
				
				return queue.getScheduler().getMaxCoExecTasksCount();
			}
		}

		return 0;
	}

	/**
	 * 获取存活线程的最大数量
	 */
	public int getMaxKeepAliveThreadsCount() {

		if (threadPool != null) {
			return threadPool.getMaxKeepAlive();
		}

		return 0;
	}

	/**
	 * 获取任务队列
	 * 
	 * @param affinity
	 * @param queueCount
	 */
	public MailPriorityQueue getTaskQueue(long affinity, int queueCount) {
		// queueCount is used only when the queue is first created. For example, a first call for
		// affinity 2 with 3 fixes that scheduler's limit at 3, and a later call with 5 returns the
		// same queue unchanged.
		if (mailTaskQueues != null) {
			if (mailTaskQueues.get(String.valueOf(affinity)) == null) {
				ExecScheduler scheduler = new ExecScheduler(threadPool, affinity);
				scheduler.setMaxCoExecTasksCount(queueCount);
				MailPriorityQueue queue2 = new MailPriorityQueue(affinity, scheduler);
				String str2=String.valueOf(affinity);
				mailTaskQueues.put(str2, queue2);
				return queue2;
			} else {
				return mailTaskQueues.get(String.valueOf(affinity));
			}
		}
		
		
		return null;
	}

	/**
	 * 根据账号获取队列数
	 * @param emall
	 */
	public int getTaskQueueCount(String emall) {
		//根据账号获取队列数
		int count = 3;
		String domain = emall.substring(emall.indexOf('@')+1);
		ConfigData data = mTaskConfiMap.get(domain);
		if (data != null) {
			count = data.count;
		}
		return count;
	}

	/**
	 * 初始化
	 */
	public void init() {
		// The provider's name is empty, so new threads are named "_" followed by the tag.
		threadPool = new ExecThreadProvider("");
		mailTaskQueues = new HashMap<String, MailPriorityQueue>();
		mTaskConfiMap = TaskQueueConfiguration.getTaskQueueConfig();
	}

	public Performer performer() {
		// Each call makes a fresh builder; the field keeps only the latest one.
		performer = new PerformerImpl();
		return performer;
	}
	
	/**
	 * 给Performer设置affinity和权重
	 * @param performer
	 */
	public void prepare(Performer performer) {
		// When both an operation id and an account are present, the affinity comes from the domain
		// and replaces any set by affinity(), while a weight is set only if none was given.
		if (performer.getOperationId() != null&&performer.getAccount()!=null) {
			String address = performer.getAccount().getEmail();
			String domain = address.substring(address.indexOf('@')+1);
			ConfigData data = mTaskConfiMap.get(domain);
			if (data != null) {
				performer.affinity(data.affinity);
			}else{
				performer.affinity(2L);
			}
			
			if (performer.getWeight() == null) {
				performer.weight(1);
			}

		}
	}

	class PerformerImpl implements Performer {

		private Account account;
		private Long affinity;
		private Integer weight;
		private Boolean force;
		private Integer operationId;
		public String tag;

		private MailExecManager mailExecManager;

		@Override
		public Boolean isForce() {
			return force;
		}

		@Override
		public Performer atOnce(boolean arg0) {
			 this.force = arg0;
			return this;
		}

		@Override
		public Performer account(Account arg0) {
			this.account = arg0;
			return this;
		}

		@Override
		public Performer operation(int arg0) {
			this.operationId = arg0;
			return this;
		}

		@Override
		public Account getAccount() {
			return account;
		}

		@Override
		public Integer getOperationId() {
			return operationId;
		}

		@Override
		public Performer tag(String arg0) {
			this.tag = arg0;
			return this;
		}

		@Override
		public String getTag() {
			return tag;
		}

		@Override
		public Performer weight(int arg0) {
			this.weight = arg0;
			return this;
		}

		@Override
		public Integer getWeight() {
			return weight;
		}

		@Override
		public Performer affinity(long arg0) {
			this.affinity = arg0;
			return this;
		}

		@Override
		public Long getAffinity() {
			return affinity;
		}

		@Override
		public Performer exec(Runnable run) {
			//根据Performer 配置相应的Affinity和权重
			// 线程池管理器需要根据Affinity初始化Task队列
			prepare(this);
			// Without an operation id or an account prepare sets nothing: an unset affinity and
			// weight take an unconfigured domain's 2 and 1, and no account its queue count of 3.
			if (affinity == null) {
				affinity = 2L;
			}
			if (weight == null) {
				weight = 1;
			}
			// An account's domain count sets the limit only for a queue created by this call.
			MailPriorityQueue queue = getTaskQueue(affinity, getAccount() != null ? getTaskQueueCount(getAccount().getEmail()) : 3);
			if (queue != null) {
				CancelableRunnable cancelruaRunnable;
				// A plain Runnable is wrapped so the queue can take it; the wrapper's run does not
				// read its cancelled flag, which is left for whoever calls isCancelled.
				if (run instanceof CancelableRunnable) {
					cancelruaRunnable = (CancelableRunnable)run;
				}else{
					cancelruaRunnable = new CancelableRunnableWrapper(run);
				}
				
				// Using Boolean.TRUE.equals treats a force that was never set (null) as not
				// forced.
				if (Boolean.TRUE.equals(isForce())) {
					// The completion listener does nothing, so exec passes no result or exception
					// back to its caller.
					queue.addForced(cancelruaRunnable, tag, new CompletionListener() {

						@Override
						public void onComplete(CancelableRunnable task, Object result, Exception exception) {

						}
					});
				}else{
					queue.add(cancelruaRunnable, weight, tag, new CompletionListener() {

						@Override
						public void onComplete(CancelableRunnable task, Object result, Exception exception) {

						}
					});
				}
				
			}
			// Returns the builder even when no queue existed and nothing was queued.
			return this;
		}
		
		class CancelableRunnableWrapper implements CancelableRunnable{
			
			private Runnable delegateRunnable;
			private boolean isCanceled;
			
			public CancelableRunnableWrapper(Runnable runnable) {
				this.delegateRunnable = runnable;
			}
			
			@Override
			public void cancel() {
				isCanceled = true;
				
			}

			@Override
			public boolean isCancelled() {
				return isCanceled;
			}

			@Override
			public void run() {
				delegateRunnable.run();
				
			}
			
		}
		
	}

}
