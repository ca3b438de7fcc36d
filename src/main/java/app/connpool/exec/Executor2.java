/*
 * Minimal task-submission interface through which the pool schedules background work.
 */
package app.connpool.exec;

public interface Executor2{

	void exec(Runnable task);
}
