/*
 * Keeps id, status and progress in public final fields, besides passing all five values to the
 * superclass constructor, so callers read them directly.
 */
package app.common.util.transfer;

import c.b.a.e.TransferProgress;

/**
 * Transfer snapshot read through id, status and progress.
 */
public class TransferInfo extends com.cn21.android.transfer.TransferInfo {
	public final long id;
	public final int status;
	public final TransferProgress progress;

	public TransferInfo(long id, int status, String name, TransferProgress progress, Exception error) {
		super(id, status, name, progress, error);
		this.id = id;
		this.status = status;
		this.progress = progress;
	}
}
