package c.b.a.e;

/**
 * What a transfer observer may ask its manager: the snapshot of one transfer, or null when the
 * id is unknown.
 */
public abstract class AbstractTransferManager {
	public abstract TransferState getTransferInfo(long id);
}
