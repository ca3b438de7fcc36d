package cloud.base.app.transfer;

import c.b.a.e.TransferState;
import c.b.a.e.TransferProgress;

/**
 * Transfer snapshot read through state and transfer (the progress data).
 */
public class TransferInfo extends TransferState {
	public final int state;
	public final TransferProgress transfer;

	public TransferInfo(long id, int state, String name, TransferProgress transfer, Exception error) {
		super(id, state, name, transfer, error);
		this.state = state;
		this.transfer = transfer;
	}
}
