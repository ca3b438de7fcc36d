/*
 * Writes messages to logcat and appends them to a per-day file, but only while debug output is
 * enabled. setContext must run first: it keeps a weak reference to the application context, sets
 * the debug flag from AppUtil.isApkDebuggable, sets the tag and starts one background
 * HandlerThread; before that the level methods produce no output. Each v/d/i/w/e call logs to
 * logcat, then posts the file write to that thread so disk access stays off the caller's thread.
 * Passing null to setContext turns logging off and stops the writer thread.
 */
package com.cn21.flowcon.utils;

import android.app.Application;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;

/**
 * Describe: 输出日志的工具类
 */
public class LogUtil {

	/**
	 * Weak so the logger never keeps the application context alive; once it is cleared, file
	 * writes are skipped.
	 */
	private static WeakReference<Context> contextRef;
	private static HandlerThread handlerThread;
	/**
	 * Runs file-write tasks on handlerThread's looper, one at a time in posting order.
	 */
	private static Handler handler;
	// debug开关
	private static boolean debugEnabled;
	// 日志TAG
	private static String tag = "WJH_LOG";

	/**
	 * 获得日志所在文件夹路径
	 * 
	 * @param context
	 * @return
	 */
	private static File getLogDir(Context context) {
		// Log files live in a tag-named folder under the app's external files directory; if
		// storage is not mounted or the platform returns no directory, null is returned and the
		// line is dropped.
		boolean diskMounted = Environment.MEDIA_MOUNTED
				.equals(Environment.getExternalStorageState());
		if (diskMounted) {
			File logDir = context.getExternalFilesDir(null);
			if (logDir != null) {
				File targetFile = new File(logDir, tag);
				if (!targetFile.exists())
					targetFile.mkdirs();
				return targetFile;
			} else
				return null;
		}
		return null;
	}

	/**
	 * 输出调试信息
	 * 
	 * @param message
	 */
	public static void d(String message) {
		if (isDebug()) {
			Log.d(tag, message);
			logToFile(message);
		}
	}

	/**
	 * 写入关于异常的日志到文件
	 */
	public static void e(String msg, Exception e) {
		// Both the one-line summary and the full stack trace go through e(String), so they appear
		// only in debug mode and as two separate entries.
		e(msg + ":" + e.toString());
		try {
			StringWriter sw = new StringWriter();
			PrintWriter pw = new PrintWriter(sw);
			e.printStackTrace(pw);
			pw.close();
			e("exception 详情：" + sw.toString());
		} catch (Exception e2) {
			log(e2);
		}
	}

	/**
	 * 输出信息
	 * 
	 * @param message
	 */
	public static void i(String message) {
		if (isDebug()) {
			Log.i(tag, message);
			logToFile(message);
		}
	}

	/**
	 * TRUE为调试模式
	 * 
	 * @return
	 */
	public static boolean isDebug() {
		return debugEnabled;
	}

	/**
	 * 异常日志，目前不做任何输出
	 * 
	 * @param e
	 */
	public static void log(Exception e) {
	}

	/**
	 * 设定日志上线文
	 * 
	 * @param context
	 */
	public static void setContext(Context context) {
		setContext(context, tag);
	}

	/**
	 * 输出详细信息
	 * 
	 * @param message
	 */
	public static void v(String message) {
		if (isDebug()) {
			Log.v(tag, message);
			logToFile(message);
		}
	}

	/**
	 * 输出告警信息
	 * 
	 * @param message
	 */
	public static void w(String message) {
		if (isDebug()) {
			Log.w(tag, message);
			logToFile(message);
		}
	}

	/**
	 * 设定日志上线文
	 * 
	 * @param context
	 */
	public static void setContext(Context context, String TAG) {
		if (context != null) {
			// An Application context is kept directly; any other context is swapped for its
			// application context so no Activity is referenced.
			if (context instanceof Application)
				contextRef = new WeakReference<Context>(context);
			else
				contextRef = new WeakReference<Context>(context
						.getApplicationContext());
			// debug 属性存储
			debugEnabled = AppUtil.isApkDebuggable(context);
			tag = TAG;
			// 初始化文件写入线程
			if (handlerThread == null) {
				handlerThread = new HandlerThread(context.getPackageName());
				handlerThread.start();
				handler = new Handler(handlerThread.getLooper());
			}
		} else {
			// debug 属性存储
			debugEnabled = false;
			contextRef = null;
			if (handlerThread != null) {
				try {
					// Pending writes are discarded before the thread is interrupted.
					handler.removeCallbacksAndMessages(null);
					handlerThread.interrupt();
				} catch (Exception e) {
					LogUtil.log(e);
				} finally {
					handlerThread = null;
				}
			}
		}
	}

	/**
	 * 写入文件日志
	 * 
	 * @param message
	 */
	private static void logToFile(String message) {
		// contextRef is null before setContext or after teardown, and its referent may already be
		// collected; in either case nothing is written.
		Context context = contextRef == null ? null : contextRef.get();
		if (context != null)
			writeLogFile(context, message);
	}

	/**
	 * 写入文件日志
	 * 
	 * @param context
	 * @param message
	 */
	private static void writeLogFile(final Context context,
			final String message) {
		if (handler != null) {
			handler.post(new Runnable() {
				public void run() {
					File folder = getLogDir(context);
					if (folder == null)
						return;
					// tag is read when the task runs, not when it was posted, so a tag change in
					// between sends queued lines to the new tag's folder and file. Each line is
					// timestamp, arrow, message and newline; the file name is tag, underscore, the
					// day string and .log, so a new file starts each day.
					String currentTimeString = AppUtil.getCurrentTimeString();
					String tempMsg = currentTimeString + "---> "
							+ message + "\n";
					// 一天一个log文件
					String fileName = tag + "_"
							+ AppUtil.getCurrentDayString() + ".log";
					File logFile = new File(folder, fileName);

					FileOutputStream fos = null;
					try {
						// Opened in append mode and closed after every message, so each line
						// reaches the file before the next task runs; on a failure the line is
						// lost and the exception goes to log.
						fos = new FileOutputStream(logFile, true);
						fos.write(tempMsg.getBytes("UTF-8"));
					} catch (Exception e) {
						LogUtil.log(e);
					} finally {
						try {
							if (fos != null)
								fos.close();
						} catch (IOException e) {
							LogUtil.log(e);
						}
					}
				}
			});
		}
	}

	/**
	 * 输出错误信息
	 * 
	 * @param message
	 */
	public static void e(String message) {
		if (isDebug()) {
			Log.e(tag, message);
			logToFile(message);
		}
	}
}
