package common.lib.app.transfer;

import c.b.a.e.d_2;

/**
 * The snapshot TransferManager hands out. It extends every other name of TransferInfo, so callers
 * read it through whichever they import.
 */
public class TransferInfo extends app.common.util.transfer.TransferInfo {
	public TransferInfo(long id, int status, String name, d_2 progress, Exception error) {
		super(id, status, name, progress, error);
	}
}
