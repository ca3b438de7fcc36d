package com.cn21.android.k9ext.fetch;

/**
 * Progress of one part's fetch: fetchState is where the transfer is (0 idle, 1 queued,
 * 2 fetching, 3 cancelled, 4 finished, 5 failed), requestState the state of the request that
 * asked for it.
 */
public class PartFetchProgress {
	public long loadedSize;
	public long totalSize;
	public int fetchState;
	public int requestState;

	public boolean isQueued() {
		return fetchState == 1;
	}

	public boolean isFetching() {
		return fetchState == 2;
	}

	public boolean isFinished() {
		return fetchState == 4;
	}
}
