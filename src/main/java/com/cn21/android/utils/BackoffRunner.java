/*
 * Turns a burst of schedule calls into delayed runs of one action. At most one timer task is
 * pending at a time, and calls within 500 ms of each other double the delay up to maxDelay. The
 * fired task hands the action to the Handler's thread. schedule and the posted runnable share
 * pendingTask and the delay fields without locks.
 */
package com.cn21.android.utils;

import android.os.Handler;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 这个玩意主要用来处理连续在一段时间间隔内连续发生的事件，我们只处理第一个事件，并且在间隔一段时间后再处理下一个事件。如果两个
 * 事件间隔的时间小于我们的预估时间，我们采用间隔时间加倍的机制，目的是当连续的事件一直发生时，我们的间隔会延长并且不仅仅只处理第
 * 一个事件。
 * <p/>
 * 不是线程安全的，我们希望把所有处理放到一个线程中处理。由于这个特殊性，这个类的实现不会有其他类干扰的问题。所以我们认为它是一个
 * Helper。
 */
public class BackoffRunner {
    //Timer是一个计时器，目的是Schedule一个给定时间能够处理的Task，
    private static Timer sharedTimer = new Timer();

    //上一次请求调度的时间
    private long lastRunTime;
    //当前的delay，单位是毫秒，这里代表一个动作现在将推迟处理
    private int currentDelay;

    /**
     * initialDelay applies after a quiet period; maxDelay caps the doubling.
     */
    private final int initialDelay;
    private final int maxDelay;

    //我们处理的动作
    private final Runnable action;

    //用来计时并处理我们的动作的Timer
    private final Timer timer;

    //用来把处理流程交给Handler所在线程的Handler
    private final Handler handler;

    //当前定时的Task
    private HandlerTimerTask pendingTask;

    /**
     * Instances built here all share one static Timer thread.
     */
    public BackoffRunner(String name, Runnable action, Handler handler, int initialDelay, int maxDelay) {
        this(name, action, handler, initialDelay, maxDelay, sharedTimer);
    }

    private boolean isScheduled() {
        return pendingTask != null;
    }

    /*package*/ BackoffRunner(String name, Runnable action, Handler handler, int initialDelay,
                                                   int maxDelay, Timer timer) {
        // A cap below the starting delay is rejected; equal values give a fixed delay.
        if (maxDelay < initialDelay) {
            throw new IllegalArgumentException();
        }
        this.action = action;
        this.timer = timer;
        this.handler = handler;

        this.initialDelay = initialDelay;
        this.maxDelay = maxDelay;
        this.currentDelay = this.initialDelay;
    }

    /*package*/ void updateDelay() {
        // The gap is measured from the previous schedule call, not the last run. With initialDelay
        // 100 and maxDelay 1000, calls at 0, 300 and 600 ms give delays 100, 200 and 400; two more
        // quick calls give 800 then 1000, and a call after more than 500 ms of quiet drops back to
        // 100.
        long now = System.currentTimeMillis();
        if (now - lastRunTime <= 500) {
            currentDelay *= 2;
            if (currentDelay >= maxDelay) {
                currentDelay = maxDelay;
            }
        } else {
            currentDelay = initialDelay;
        }
        lastRunTime = now;
    }

    /**
     * 如果当前没有待处理的任务，则设定定时器；否则跳过这次调度
     */
    public void schedule() {
        // The delay is updated even while a task is pending; the pending task keeps the delay it
        // was given, and the new value applies only to the next task.
        this.updateDelay();
        if (!isScheduled()) {
            pendingTask = new HandlerTimerTask();
            timer.schedule(pendingTask, currentDelay);
        }
    }

    private class HandlerTimerTask extends TimerTask {
        private boolean cancelled;

        @Override
        public boolean cancel() {
            // Once this flag is set, a post that already reached the handler still clears
            // pendingTask but skips the action.
            cancelled = true;
            return super.cancel();
        }

        @Override
        public void run() {
            //Timer在自己的线程中运行，所以我们借助Handler把动作交给Handler所在的线程处理
            Runnable r = new ResetRunnable();
            handler.post(r);
        }

        private class ResetRunnable implements Runnable {
            @Override
            public void run() {
                //我们在这里将现在的TimerTask重置为空，以备下次的任务调度
                pendingTask = null;
                // pendingTask was cleared first, so a schedule call made inside the action queues
                // the next run.
                if (!cancelled) {
                    //执行我们这个任务的实际处理逻辑
                    action.run();
                }
            }
        }
    }
}
