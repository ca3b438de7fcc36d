package app.task;

/**
 * A runnable posted to an executor that its owner may cancel; run() checks isCancelled().
 */
public interface CancelableRunnable extends Runnable, Cancelable {
	boolean isCancelled();
}
