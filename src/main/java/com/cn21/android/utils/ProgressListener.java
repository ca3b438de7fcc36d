package com.cn21.android.utils;

/**
 * 用于收集通讯过程
 * 
 */
public interface ProgressListener {
	
	/**
	 * 接收当前进度
	 * 
	 * @param current 当前进度
	 */
	public void onProgress(long current);

	/**
	 * 接收完成时的总大小
	 * 
	 * @param totalSize 总大小
	 */
	public void onFinish(long totalSize);

}
