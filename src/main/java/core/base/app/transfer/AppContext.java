package core.base.app.transfer;

/**
 * The task context under the name the upload classes import.
 */
public abstract class AppContext extends common.lib.app.transfer.AppContext {
	protected AppContext(int transferType) {
		super(transferType);
	}
}
