/*
 * Carries a sync status code, one of the three constants below, published by CalendarSyncManager's
 * listener.
 */
package app.calendar;

public class SyncResult {
	public static final int SYNC_STATUS_ERROR = 4;
	public static final int SYNC_STATUS_FINISH = 0;
	public static final int SYNC_STATUS_SYNCING = 2;

	private int status;

	public SyncResult(String uuid, int status2, Exception exception) {
		this.status = status2;
	}

	public int getStatus() {
		return this.status;
	}
}
