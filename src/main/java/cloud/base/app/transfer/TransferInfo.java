package cloud.base.app.transfer;

import c.b.a.e.a_2;
import c.b.a.e.d_2;

/**
 * Transfer snapshot read through state and transfer (the progress data).
 */
public class TransferInfo extends a_2 {
	public final int state;
	public final d_2 transfer;

	public TransferInfo(long id, int state, String name, d_2 transfer, Exception error) {
		super(id, state, name, transfer, error);
		this.state = state;
		this.transfer = transfer;
	}
}
