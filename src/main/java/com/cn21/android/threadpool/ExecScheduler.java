/*
 * Feeds tasks from an ExecSource to threads from an ExecThreadProvider. schedule first takes each
 * forced task, giving it its own Handler, then adds ordinary Handlers while there are fewer than
 * maxCoExecTasksCount and the source wants more than are waiting. Each Handler loops on its
 * thread, taking a task, running it, reporting it through onExecComplete, and asking
 * shouldScheduleNext whether to stay. The handlers list is both the count of live handlers and
 * their lock. The ExecSource and the thread provider must be set first, otherwise schedule returns
 * at once.
 */
package com.cn21.android.threadpool;

import com.cn21.android.threadpool.impl.ExecSource;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 任务调度器
 * */
public class ExecScheduler {
    
    private int maxCoExecTasksCount;
    
    private long affinity;
    
    private ExecSource execSource;
    
    private ExecThreadProvider threadPool;
    
    private List<Handler> handlers = new ArrayList<ExecScheduler.Handler>();
    
    private class Handler implements Runnable{
        /**
         * PENDING covers a new handler and one between tasks, USED one looking for a task, RUNNING
         * one running a task, and DESTROY one that has left its loop.
         */
        static final int PENDING = 0;
        static final int USED = 1;
        static final int RUNNING = 2;
        static final int DESTROY = 3;
        private AtomicInteger state = new AtomicInteger(PENDING);  
        Runnable forceTask;
        
        private boolean isCancel = false;
        
        /**
         * Stops the loop at its next check; a task already running is not interrupted.
         */
        public void cancel() {
			isCancel = true;
		}

		public Handler() {
			
		}
		
		@Override
		public void run() {
			Runnable task = null;
			
			while(!isCancel && state.get() == PENDING){
			    state.set(USED);
			    task = null;
			    // A preset forced task runs first and is cleared after it runs, so later passes
			    // take ordinary tasks with the false flag.
			    if (forceTask != null) {
			    	task = forceTask;
				}else if(getExecSource() != null){
			        task = getExecSource().takeNextExecTask(
	                        ExecScheduler.this, false);
			    }
			    if (task != null) {
			        try {
			            state.set(RUNNING);
			            task.run();
			            getExecSource().onExecComplete(ExecScheduler.this, task, null);
			        } catch (Exception e) {
			            getExecSource().onExecComplete(ExecScheduler.this, task, e);
			        }
			        forceTask = null;
			    }
			    // For example, with a maximum of 3 and one extra forced handler making 4, the
			    // first handler to finish a task is removed. A desired count of 0 also removes it.
			    if (!shouldScheduleNext(this)) {
			        state.set(DESTROY);
			        break;
			    }else{
			    	state.set(PENDING);
			    }
			}
			
		}
		
		/**
		 * 设置预置的Task
		 * */
		public void setPresetTask(Runnable task){
			this.forceTask = task;
		}

    }
    
    public ExecScheduler(ExecThreadProvider threadPool, long affinity) {
        this(threadPool);
        this.affinity = affinity; 
    }
    
    
    public ExecScheduler(ExecThreadProvider threadPool) {
        this();
        this.threadPool = threadPool;
    }
    
    public ExecScheduler() {
       
    }
    
    /**
     * Removes the handler from the list inside the same lock as the size check, so two handlers
     * cannot both see room and stay.
     */
    private boolean shouldScheduleNext(Handler handler){
        synchronized (handlers) {
            //handlers.size()就是已经在指定线程池的任务个数，因为当前任务会留在队列中，
            //直到任务结束了，所以等于+1，默认初始+1
            if (handlers.size() > maxCoExecTasksCount 
                    || getExecSource().getDesireCoExecCount() == 0) {
                handlers.remove(handler);
                System.out.println("handler被remove");
                return false;
            }else{
               return true;
            }
            
        }
    }
    
    public ExecSource getExecSource() {
        return execSource;
    }
    
    public int getExecutingTasksCount(){
        synchronized (handlers) {
            return handlers.size();
        }
    }
    //可扩容
    public int getMaxCoExecTasksCount() {
        return maxCoExecTasksCount;
    }
    
    public void schedule() {
    	int executingCount;
        Handler handler = null;
        if (execSource == null || threadPool == null) return;
        while(true){
        //针对调度方法因为有执行队列而异步的问题，需要使用线程同步。
        //方法内部尽量使用参数，而不是成员变量，这样引入线程同步的范围会相应减小
            Runnable task = getExecSource().takeNextExecTask(this, true);
            if (task != null) {
            	handler = new Handler();
            	System.out.println("new force Handler");
            	handler.setPresetTask(task);
            	synchronized (handlers) {
            		handlers.add(handler);
				}
            	// Forced handlers are added without checking maxCoExecTasksCount; any excess is
            	// trimmed by shouldScheduleNext as handlers finish tasks.
            	threadPool.acquire(handler, null);
			}else{
				//看是否需要添加执行器
		        synchronized (handlers) {
	        		// Counts handlers that are not busy. For example, with a desired count of 2
	        		// and two PENDING handlers, 2 > 2 fails, so no handler is added.
	        		executingCount = 0;
	        		for (Handler handler2:handlers) {
	        			if (handler2.state.get() == Handler.PENDING) {
	        				executingCount++;				
	        			}
	        		}
	        		if (handlers.size() < maxCoExecTasksCount && getExecSource().getDesireCoExecCount() > executingCount){
		        		handler = new Handler();
		        		System.out.println("new Handler");
		        		handlers.add(handler);
				            
		        	}else{
		        		handler = null;
		        	}	
		        }
				// The only way out of the loop: no forced task is left and no handler was added.
				if (handler == null) {
					return;
				}
		        threadPool.acquire(handler, null);
			}
		}
    }
    
    public void setAffinity(long affinity) {
        this.affinity = affinity;
    }
    
    public void setExecSource(ExecSource execSource) {
        this.execSource = execSource;
    }
    
    public void setExecThreadProvider(ExecThreadProvider threadPool) {
        this.threadPool = threadPool;
    }
    
    //该值可变
    public void setMaxCoExecTasksCount(int maxCoExecTasksCount) {
        // The new limit is read by later schedule and shouldScheduleNext calls, which drop or add
        // handlers to match it.
        this.maxCoExecTasksCount = maxCoExecTasksCount;
    }
}
