package cn.com.chinatelecom.account.lib.base.manager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** Runs the SDK's server calls off the caller's thread. */
public class BaseAsyncManager {

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    protected static void execute(Runnable task) {
        EXECUTOR.execute(task);
    }
}
