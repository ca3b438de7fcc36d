package app.task;

/**
 * Work that can be stopped by its owner (a {@link CancelRegistry}, a dialog, ...).
 */
public interface Cancelable {
	void cancel();
}
