package app.common.util.transfer;

import c.b.a.e.d_2;

/**
 * Transfer snapshot read through id, status and progress.
 */
public class TransferInfo extends com.cn21.android.transfer.TransferInfo {
	public final long id;
	public final int status;
	public final d_2 progress;

	public TransferInfo(long id, int status, String name, d_2 progress, Exception error) {
		super(id, status, name, progress, error);
		this.id = id;
		this.status = status;
		this.progress = progress;
	}
}
