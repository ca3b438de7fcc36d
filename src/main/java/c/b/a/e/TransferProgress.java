package c.b.a.e;

/**
 * Progress data of one transfer: its type (0 download, 1 upload), total and completed bytes and
 * the creation time in milliseconds. Task contexts extend it; read by other threads while a
 * transfer runs, so every access holds the lock.
 */
public class TransferProgress {
	protected final int mTransferType;
	protected long mContentLength;
	protected long mBytesCompleted;
	protected long mCreateTime;

	public TransferProgress(int transferType) {
		mTransferType = transferType;
	}

	public final int getTransferType() {
		return mTransferType;
	}

	public synchronized long getContentLength() {
		return mContentLength;
	}

	public synchronized void setContentLength(long contentLength) {
		mContentLength = contentLength;
	}

	public synchronized long getBytesCompleted() {
		return mBytesCompleted;
	}

	public synchronized void setBytesCompleted(long bytesCompleted) {
		mBytesCompleted = bytesCompleted;
	}

	public synchronized long getCreateTime() {
		return mCreateTime;
	}

	public synchronized void setCreateTime(long createTime) {
		mCreateTime = createTime;
	}
}
