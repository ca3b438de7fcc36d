package com.cyrovio.mail189.activity.setup;

/**
 * Whether an account set up from outside the app checks mail on a schedule. The start intent
 * carries it as an int: 1 for SYNC, 0 for NO_SYNC.
 */
public enum SyncMode {
	NO_SYNC(0), SYNC(1);

	private final int value;

	SyncMode(int value) {
		this.value = value;
	}

	/** Any value other than 0 counts as SYNC. */
	public static SyncMode fromValue(int value) {
		return value == NO_SYNC.value ? NO_SYNC : SYNC;
	}
}
