/*
 * Fans each progress and finish event out to every registered ProgressListener through a lazily
 * created singleton. The singleton itself implements ProgressListener.
 */
package com.cn21.android.utils;

import java.util.HashSet;

/**
 * 用于收集通讯过程
 * 
 */
public class ListenerHub implements ProgressListener {

	private static ListenerHub instance;

	public static synchronized ListenerHub getInstance() {
		if (instance == null) {
			instance = new ListenerHub();
		}

		return instance;
	}

	/**
	 * Because this is a set, registering the same listener twice keeps one copy, and addListener
	 * returns false.
	 */
	private HashSet<ProgressListener> listeners = new HashSet<ProgressListener>(2);

	@Override
	public synchronized void onFinish(long size) {
		for (ProgressListener listener : listeners) {
			listener.onFinish(size);
		}
	}

	public synchronized boolean addListener(ProgressListener listener) {
		return listeners.add(listener);
	}

	@Override
	public synchronized void onProgress(long current) {
		for (ProgressListener listener : listeners) {
			listener.onProgress(current);
		}
    }

}
