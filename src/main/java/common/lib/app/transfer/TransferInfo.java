package common.lib.app.transfer;

import c.b.a.e.TransferProgress;

/**
 * The snapshot TransferManager hands out. It extends every other name of TransferInfo, so callers
 * read it through whichever they import.
 */
public class TransferInfo extends app.common.util.transfer.TransferInfo {
	public TransferInfo(long id, int status, String name, TransferProgress progress, Exception error) {
		super(id, status, name, progress, error);
	}
}
