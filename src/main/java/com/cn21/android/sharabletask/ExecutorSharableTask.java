/*
 * Runs the shared work on an Executor, using a new cached thread pool when none is given. execute
 * wraps doInBackground in a Runnable that calls notifyStarted, runs the work, and then reports
 * success or failure to every waiting listener. By default a task whose earlier run succeeded
 * hands back its stored result, while one that failed or never ran starts again.
 */
package com.cn21.android.sharabletask;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * 基于Executor执行的SharableTask抽象类
 */
public abstract class ExecutorSharableTask<ResultT, ProgressT>
    extends AbstractSharableTask<ResultT, ProgressT> {

    protected Executor executor;
    protected Runnable runnable;

    /**
     * @param executor 执行器
     */
    protected ExecutorSharableTask(Executor executor) {
        this.executor = executor;

        // createDefaultExecutor is overridable and is called here, inside the constructor.
        if (this.executor == null) {
            this.executor = createDefaultExecutor();
        }
    }

    @Override
    protected boolean shouldExecute() {
        // FINISHED reuses the stored result; CREATED or ERROR lets start launch a new run.
        return !isFinished();
    }

    @Override
    protected void execute() {
        synchronized (listeners) {
            if (executor == null) {
                throw new IllegalStateException("No executor to execute the sharable task!");
            }

            runnable = new Runnable() {
                @Override
                public void run() {
                    Exception ex = null;
                    ResultT result = null;

                    try {
                        notifyStarted();
                        result = doInBackground();
                    } catch (Exception e) {
                        ex = e;
                    }

                    // Clearing runnable and reporting the outcome happen under the same lock start
                    // uses, so a concurrent start either joins before the listeners are told or
                    // sees the finished status.
                    synchronized (listeners) {
                        runnable = null;

                        if (ex == null) {
                            notifySuccess(result);
                        } else {
                            notifyFailure(ex);
                        }
                    }
                }
            };

            executor.execute(runnable);
        }
    }

    /**
     * 创建默认执行器,对应无执行器时使用
     */
    protected Executor createDefaultExecutor() {
        return Executors.newCachedThreadPool();
    }

    /**
     * 执行SharableTask
     */
    protected abstract ResultT doInBackground() throws Exception;
}
