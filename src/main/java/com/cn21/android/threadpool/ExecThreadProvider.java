/*
 * Thread pool in which each Entry owns one thread that runs a Runnable and then waits on its own
 * monitor for the next one. acquire takes an idle entry off the entries list, or makes a new one
 * named name_tag, and start either starts its thread or wakes it. After each Runnable the thread
 * calls recycleEntry: if the list already holds maxKeepAlive entries the thread ends, otherwise
 * the entry is appended. When the list grows past minKeepAlive, a one-shot Timer is armed that
 * later calls clearBeyondEntry to quit the surplus idle entries. The provider object locks the
 * list and the timer.
 */
package com.cn21.android.threadpool;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 自定义线程池 <p> 当需要一个线程去执行pool的任务，调用acquire方法，
 * 获取线程/新建线程，然后将任务用同步的方式保存到线程entry.mainRunnable，通知线程 <p> 这样线程就执行pool的任务了.
 * */
public class ExecThreadProvider {
	
    /** entry存活时间 */
    private int keepAliveTimeMS = 60 * 1000;
    
    /**
     * Used only to format times in the log lines of clearBeyondEntry.
     */
    SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss");
    
    /**
     * Entry life: IDLE, then PENDING when start hands it work, RUNNING while the work runs, back
     * to IDLE, or DESTROY to end its thread.
     */
    private static final int STATE_IDLE = 0;
    private static final int STATE_PENDING = 1;
    private static final int STATE_RUNNING = 2;
    private static final int STATE_DESTROY = 3;
    
    /** 线程组 */
    private ArrayList<Entry> entries = new ArrayList<ExecThreadProvider.Entry>();
    
    /** 最少entry存活个数 */
    private int minKeepAlive = 1;
    
    /** 最多entry存活个数 */
    private int maxKeepAlive = 3;
    
    private String name;

    
    private class Entry implements Runnable{
        private AtomicInteger state = new AtomicInteger(STATE_IDLE);
        /**
         * Set by start before the state becomes PENDING, and cleared by the entry's thread after
         * running it.
         */
        private Runnable mainRunnable;
        private Thread thread;
        private String name;
        
        public Entry(String name) {
            this.name = name;
        }
        
        public boolean isIdle(){
            return state.get() == STATE_IDLE;
        }
        
        public boolean isRunning(){
            return state.get() == STATE_RUNNING;
        }
        

        /**
         * 退出线程
         * @return 空闲时成功置为销毁状态返回true
         */
        public boolean quit() {
        	System.out.println("thread "+thread.getName() + " quit");
        	Log.d("alex_threadpool", "thread "+thread.getName() + " quit");
            // Only an IDLE entry can quit, so an entry that start has just made PENDING keeps its
            // thread.
            return state.compareAndSet(STATE_IDLE, STATE_DESTROY);
        }
        
        @Override
        public void run() {
            while(state.get() != STATE_DESTROY){
            	System.out.println("mainRunnable run : " + Thread.currentThread().getName());
            	Log.d("alex_threadpool","mainRunnable run : " + Thread.currentThread().getName());

                // The compare-and-set runs the Runnable only after start made the entry PENDING.
                // After a wake from clearBeyondEntry the state is already DESTROY, so the loop
                // ends without running anything.
                if (state.compareAndSet(STATE_PENDING, STATE_RUNNING)) {
                    //在pending到running中执行主任务
                    if (mainRunnable != null) {
                        mainRunnable.run();
                    }
                    mainRunnable = null;
                }
                //置为空闲状态
                state.set(STATE_IDLE);
                //在此线程entry回归线程池，并设置状态。若返回true则继续执行任务，否则删除当前线程
                if (recycleEntry(this)) {
					// The null check is made under the entry's monitor, so a start that stored its
					// Runnable before this point is not missed. After waking, or after an
					// interrupt, the loop checks the state again.
					try {
						System.out.println("thread "+thread.getName() + " wait");
						Log.d("alex_threadpool", "thread "+thread.getName() + " wait");
						synchronized (this) {
							if (mainRunnable == null) {
								wait();
							}
						}
						//进入后，说明被通知了，有任务了
						System.out.println("thread "+thread.getName() + " wait synchronized end");
						Log.d("alex_threadpool", "thread "+thread.getName() + " wait synchronized end");
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
                }else{
                	// The list was full, so this entry is not in it and cannot be handed out
                	// again; its thread finishes.
                	System.out.println("thread remove " + thread.getName());
                	Log.d("alex_threadpool", "thread remove " + thread.getName());
                	//将状态设为删除状态
                	state.set(STATE_DESTROY);
                }
                
            }
            System.out.println("Entry " + thread.getName() + " run end");
            Log.d("alex_threadpool", "Entry " + thread.getName() + " run end");
        }
        
        /**
         * 启动线程执行任务
         * @return 总是返回true
         */
        public boolean start(Runnable target) {
            // The Runnable is stored before the state becomes PENDING, so a thread that sees
            // PENDING finds its work.
            this.mainRunnable = target;
            state.set(STATE_PENDING);

            //若线程为null，创建一个线程，并start
            if (thread == null) {
                // An entry's first start creates its thread, which enters run with the state
                // already PENDING.
                thread = new Thread(this);
                thread.setName(name);
                thread.start();
            } else {
            	System.out.println("thread "+thread.getName() + " notify");
            	Log.d("alex_threadpool", "thread "+thread.getName() + " notify");
            	// notify must hold the entry's monitor, the same one its thread waits on in run.
            	synchronized (this) {
            		notify();
				}
            	System.out.println("thread "+thread.getName() + " notify synchronized end");
            	Log.d("alex_threadpool", "thread "+thread.getName() + " notify synchronized end");
            }
            return true;
        }

        
    }

    
    public ExecThreadProvider(String name) {
        this.name = name;
    }
    
    /**
     * 获取空闲线程，没有则新建一个线程
     * @param runnable  线程的主任务
     * @param tag  新建线程名称的后缀
     */
    public void acquire(Runnable runnable, String tag){
    	//entries可能被其他线程修改，所以加锁
        Entry en = null;
        // Taking the entry off the list under the lock keeps two acquire calls from getting the
        // same one; it comes back only through recycleEntry.
        synchronized (this) {
        	for (Entry entry : entries) {
        		System.out.println(entry.name + " entry state : " + entry.state);
        		Log.d("alex_threadpool", entry.name + " entry state : " + entry.state);
        		if (entry.isIdle()) {
        			en = entry;
        			entries.remove(en);
    				break;
    			}
			}
        	
		}
          
        if (en == null) {
            // String concatenation turns a null tag into the text "null" in the thread name.
            en = new Entry(name + "_" + tag);
        }
        System.out.println("acquire Entry : " + en.name);
        Log.d("alex_threadpool", "acquire Entry : " + en.name);
        System.out.println("start : " + tag);
        Log.d("alex_threadpool", "start : " + tag);
        // Started outside the provider lock; start wakes the thread through the entry's own
        // monitor.
        en.start(runnable);
    }
    
    /**
     * 清空多余线程
     * */
    public void clearBeyondEntry(){
    	System.out.println("clearBeyondEntry start : " + simpleDateFormat.format(System.currentTimeMillis()));
    	Log.d("alex_threadpool", "clearBeyondEntry start : " + simpleDateFormat.format(System.currentTimeMillis()));
        // Example: with minKeepAlive 1 and three entries, up to two are quit from the tail. i
        // moves down only when an entry quits, so a tail entry that refuses to quit is checked
        // again on the following steps.
        List<Entry> destroyEntries = new ArrayList<ExecThreadProvider.Entry>();
        //从某个位置开始删除
        synchronized (this) {
        	//列表中线程超过最少存活个数的部分
            int beyondCount = entries.size() - getMinKeepAlive();
            if (beyondCount > 0) {
                int i = entries.size() - 1;
                for (int j = 0; j < beyondCount; j++) {
                    //找出处于空闲的
                    if (entries.get(i).quit()) {
                        destroyEntries.add(entries.get(i));
                        //从entries尾部往前检查，退出的线程出队列
                        entries.remove(i--);
                    }
                }
            }
		}
        
        //发信号唤醒wait的线程，然后由其判断状态，删除线程资源
        for (Entry entry : destroyEntries) {
        	// Each quit entry is woken after the list lock is released; its run loop sees DESTROY
        	// and ends.
        	synchronized (entry) {
        		entry.notify();
			}
        }
        System.out.println("clearBeyondEntry end entries size : " + entries.size() +  
        		"  --》" + (entries.size()>0?entries.get(0).name:""));
        Log.d("alex_threadpool", "clearBeyondEntry end entries size : " + entries.size() +  
        		"  --》" + (entries.size()>0?entries.get(0).name:""));
    }
    
    /**
     * 获取存活的线程数
     */
    public int getKeepAliveCount(){
    	synchronized (this) {
    		// The lock is reentrant, so recycleEntry can call this while it already holds it.
    		return entries != null ? entries.size() : 0; 
		}
    }
    
    
    /**
     * @return {@link #keepAliveTimeMS}
     */
    public int getKeepAliveTimeMS() {
        return keepAliveTimeMS;
    }
    
    
    /**
     * @return {@link #maxKeepAlive}
     */
    public int getMaxKeepAlive() {
        return maxKeepAlive;
    }
    
    
    /**
     * @return {@link #minKeepAlive}
     */
    public int getMinKeepAlive() {
        return minKeepAlive;
    }
    
    
    
    /**
     * 存活时间定时器.
     * 
     * <p> 当检测到线程池存活线程超过预定值，设置超过线程池存活时间的定时器，
     * 若再次检测到存活线程未达预定值，则取消定时器 <p> 在超过线程池存活时间后，回调清理超出部分的存活线程
     * <p> 当线程完成操作,返回线程池时，需要通过该方法检测，线程是否允许存活
     * @param entry 完成操作的线程对象
     * @return 可以存活,返回true;否则,返回false
     * */
    public boolean recycleEntry(Entry entry) {
    	// Example with max 3 and min 1: three entries already listed gives false and the thread
    	// ends. One listed becomes two, which is above 1, so a timer is armed for keepAliveTimeMS.
    	// None listed becomes one, which cancels any timer. A timer is armed only while mTimer is
    	// null, and mTimer is set back to null only in the cancel branch.
    	synchronized (this) {
    		//若是达到最大限制，则说明不需要线程了，那么该entry可以删除
    		if(getKeepAliveCount() >= getMaxKeepAlive()){
                //若是返回false，则说明线程需要删除
                return false;
            }else{
            	//若是小于最大线程数，则加入到entries中，并设置定时器
                entries.add(entry);
                //若是线程数超过最小线程数,相应设置定时清理线程
                if (getKeepAliveCount() > getMinKeepAlive()) {
                    //设置存活时间，为了最终清除多余线程
                    if (mTimer == null) {
                    	System.out.println("设置清理定时器 : " + entry.name);
                    	Log.d("alex_threadpool", "设置清理定时器 : " + entry.name);
                        mTimer = new Timer();
                        mTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                            	System.out.println("清理定时器启动");
                            	Log.d("alex_threadpool", "清理定时器启动");
                                //清理，时间到检查有没有多余的池
                                clearBeyondEntry();
                            }
                        }, getKeepAliveTimeMS());
                    }
                } else {
                    //否则取消定时器
                    if (mTimer != null) {
                        mTimer.cancel();
                        mTimer = null;
                    }
                }
                
                //已加入线程列表，线程等待下次任务
                return true;
            }
    	}
    	
    }
    
    /**
     * One-shot timer that calls clearBeyondEntry; guarded by the provider lock in recycleEntry.
     */
    private Timer mTimer;

    /**
     * @param keepAliveTimeMS {@link #keepAliveTimeMS}
     */
    public void setKeepAliveTimeMS(int keepAliveTimeMS) {
        // Read only when a new timer is armed, so a timer already armed keeps its old delay.
        this.keepAliveTimeMS = keepAliveTimeMS;
    }
    
    
    /**
     * @param maxKeepAlive {@link #maxKeepAlive}
     */
    public void setMaxKeepAlive(int maxKeepAlive) {
        this.maxKeepAlive = maxKeepAlive;
    }
    
    
    /**
     * @param minKeepAlive {@link #minKeepAlive}
     */
    public void setMinKeepAlive(int minKeepAlive) {
        // Read by recycleEntry and clearBeyondEntry each time they run.
        this.minKeepAlive = minKeepAlive;
    }
}
