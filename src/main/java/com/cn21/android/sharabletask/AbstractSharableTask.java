/*
 * Lets several callers share one run of a piece of work: start either launches it, hands back the
 * stored result at once when shouldExecute declines, or, while a run is under way, only registers
 * the caller's listener. The listeners list is also the lock that guards status, result and the
 * listener set. A subclass supplies shouldExecute and execute. Registered listeners hear the
 * outcome only through notifySuccess or notifyFailure, which record it, empty the list and call
 * each listener that was waiting.
 */
package com.cn21.android.sharabletask;

import java.util.ArrayList;

/**
 * 可共用的Task抽象类
 */
public abstract class AbstractSharableTask<ResultT, ProgressT> {
    /**
     * Status goes from CREATED to RUNNING or FINISHED in start, then to FINISHED in notifySuccess
     * or to ERROR in notifyFailure.
     */
    protected static final int STATUS_CREATED = 0;
    protected static final int STATUS_RUNNING = 1;
    protected static final int STATUS_FINISHED = 2;
    protected static final int STATUS_ERROR = 3;

    protected final ArrayList<Listener<ResultT, ProgressT>> listeners
        = new ArrayList<Listener<ResultT, ProgressT>>(2);

    protected int status = STATUS_CREATED;
    protected ResultT result;

    protected AbstractSharableTask() {
    }

    /**
     * While the status is RUNNING, a second call skips shouldExecute and only adds its listener,
     * so the work runs once for both callers. When shouldExecute returns false, the listener gets
     * onSuccess with the stored result and is not kept.
     */
    public void start(Listener<ResultT, ProgressT> listener) {
        ResultT result = null;
        boolean execute = false;
        boolean returnResult = false;

        synchronized (listeners) {
            if (!isRunning()) {
                execute = shouldExecute();
                if (execute) {
                    setStatus(STATUS_RUNNING);
                    // Clearing the old result means getResult gives null until this run succeeds.
                    setResult(null);
                } else {
                    setStatus(STATUS_FINISHED);
                    result = getResult();
                    returnResult = true;
                }
            }

            if (!returnResult && listener != null) {
                boolean alreadyRegisteredFlag = false;

                // Duplicates are found by identity, so one listener object is told only once per
                // run even if start is called repeatedly with it.
                for (Listener<ResultT, ProgressT> registeredListener : listeners) {
                    if (registeredListener == listener) {
                        alreadyRegisteredFlag = true;
                        break;
                    }
                }

                if (!alreadyRegisteredFlag) {
                    listeners.add(listener);
                }
            }
        }

        // The callback and execute run after the lock is released, so neither holds the lock while
        // it works.
        if (returnResult) {
            // return the result immediately through listener
            if (listener != null) {
                listener.onSuccess(result);
            }
        } else {
            if (execute) {
                execute();
            }
        }
    }

    /**
     * 获取结果
     */
    protected ResultT getResult() {
        return result;
    }

    /**
     * 根据状态进行判断
     */
    protected abstract boolean shouldExecute();

    /**
     * 状态切换执行
     */
    protected abstract void execute();

    /**
     * 取得任务执行状态
     */
    protected final int getStatus() {
        return status;
    }

    /**
     * 判断状态是否已完成
     * @return 已完成返回true否其他都为false
     */
    public final boolean isFinished() {
        synchronized (listeners) {
            return getStatus() == STATUS_FINISHED;
        }
    }

    public boolean isRunning() {
        synchronized (listeners) {
            return getStatus() == STATUS_RUNNING;
        }
    }

    /**
     * 通知监听器状态已变更为开始运行
     */
    protected final void notifyStarted() {
        // onStart is called with the lock held, and the listeners stay registered for the final
        // outcome.
        synchronized (listeners) {
            for (Listener<ResultT, ProgressT> listener : listeners) {
                listener.onStart();
            }
        }
    }

    /**
     * 通知更新任务结果
     * @param result
     */
    protected final void setResult(ResultT result) {
        // Not locked here; the callers in this class set the result while holding the listeners
        // lock.
        this.result = result;
    }
    
    /**
     * 更新任务执行状态
     * @param status
     */
    protected final void setStatus(int status) {
        this.status = status;
    }

    /**
     * 通知监听器状态已变更为成功
     * @param result
     */
    protected final void notifySuccess(ResultT result) {
        synchronized (listeners) {
            setStatus(STATUS_FINISHED);
            setResult(result);

            // The list is copied and cleared before the callbacks, so each waiting listener is
            // told once and a callback that changes the list cannot disturb this loop.
            ArrayList<Listener<ResultT, ProgressT>> notified
                = new ArrayList<Listener<ResultT, ProgressT>>(listeners);
            listeners.clear();

            for (Listener<ResultT, ProgressT> listener : notified) {
                listener.onSuccess(result);
            }
        }

    }

    /**
     * 通知监听器状态已变更为失败
     * @param ex
     */
    protected final void notifyFailure(Exception ex) {
        synchronized (listeners) {
            // The result field is left as it was, which is null after start cleared it for this
            // run.
            setStatus(STATUS_ERROR);

            ArrayList<Listener<ResultT, ProgressT>> notified
                = new ArrayList<Listener<ResultT, ProgressT>>(listeners);
            listeners.clear();

            for (Listener<ResultT, ProgressT> listener : notified) {
                listener.onFailure(ex);
            }
        }
    }


    /**
     * 监听接口
     */
    public static interface Listener<ResultT, ProgressT> {
        public void onStart();

        public void onSuccess(ResultT result);

        public void onFailure(Exception ex);
    }
}
