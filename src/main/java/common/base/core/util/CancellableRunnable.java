package common.base.core.util;

/**
 * A Runnable that can be told not to run: after cancel(), isCancelled() is true and run() is
 * expected to do nothing.
 */
public interface CancellableRunnable extends Runnable {
    void cancel();

    boolean isCancelled();
}
