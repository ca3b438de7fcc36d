/*
 * Mutable byte counters shared with the listener and updated as data arrives.
 */
package com.cn21.android.frameworks.upgrade;

public class DownloadPackageProgress {
	public long mBytesRecv;
	public long mBytesTotal;
	public final long getBytesRecv()
	{
		return mBytesRecv;
	}
	
	public final long getBytesTotal()
	{
		return mBytesTotal;
	}
}
