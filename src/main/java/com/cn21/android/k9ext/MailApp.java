package com.cn21.android.k9ext;

import com.fsck.k9.K9;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The app's Application layer over the mail engine's K9 application. It holds the state of the
 * current send batch (read and written by the notification helper and the compose screen) and the
 * sync switches the mail list sets before it asks the engine to sync or load more.
 */
public abstract class MailApp extends K9 {
	/** Messages of the current send batch announced so far. */
	public static int retryCount;
	/** Messages in the current send batch. */
	public static int maxRetries;
	/** Set when a message of the current batch failed to send. */
	public static boolean syncEnabled;
	/** Set when a send batch has finished and the compose screen has not shown it yet. */
	public static boolean notificationsEnabled;
	/** Whether that finished batch had a failure. */
	public static boolean backgroundSyncActive;
	/** Email of the account whose messages were loaded last. */
	public static String currentAccountName;

	private static volatile boolean autoSync = true;
	private static volatile boolean ready = true;

	private ExecutorService executor;

	/** Off while a sync that the user asked for runs; the mail service syncs only when it is on. */
	public static void setAutoSync(boolean enabled) {
		autoSync = enabled;
	}

	public static boolean isAutoSync() {
		return autoSync;
	}

	/** Off while a page of older messages is being loaded. */
	public static void setReady(boolean isReady) {
		ready = isReady;
	}

	public static boolean isReady() {
		return ready;
	}

	/** Shared pool for the app's background work. */
	public synchronized Executor getExecutor() {
		if (executor == null) {
			executor = Executors.newCachedThreadPool();
		}
		return executor;
	}

	/**
	 * Called once from onCreate after the app has registered its listeners: starts with an empty
	 * send batch and both sync switches on.
	 */
	protected void initialize() {
		retryCount = 0;
		maxRetries = 0;
		syncEnabled = false;
		notificationsEnabled = false;
		backgroundSyncActive = false;
		autoSync = true;
		ready = true;
	}

	/** Drops what the app holds for the current flow-control session; called when that session ends. */
	public abstract void release();
}
