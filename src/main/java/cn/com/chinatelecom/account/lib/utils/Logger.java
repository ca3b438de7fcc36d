/*
 * Provides the SDK's logging entry points. The Log-style v, d, i, w and e methods produce no
 * output and return -1, while the logSD overloads write an entry to a text file. Each logSD
 * overload converts a Throwable to text where needed and ends in the four-argument logSD, which
 * resolves a file with createLogFile and passes it to logSDFile. showToast posts a ToastRunnable
 * to the context's main looper, so it can be called off the UI thread.
 */
package cn.com.chinatelecom.account.lib.utils;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import cn.com.chinatelecom.account.lib.Auth;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

	public static void showToast(Context context, CharSequence toastStr) {
		Handler mHandler = new Handler(context.getMainLooper());
		mHandler.post(new ToastRunnable(context, toastStr));
	}

	// 日志输出已关闭，以下方法均不输出并返回-1
	public static int v(String tag, String msg) {
        return -1;
	}

    public static int v(String tag, String msg, Throwable tr) {
        return -1;
    }

    public static int d(String tag, String msg) {
        return -1;
    }

    public static int d(String tag, String msg, Throwable tr) {
        return -1;
    }
	
	public static int i(String tag, String msg) {
        return -1;
	}

    public static int i(String tag, String msg, Throwable tr) {
        return -1;
    }
	
	public static int w(String tag, String msg) {
        return -1;
	}

    public static int w(String tag, String msg, Throwable tr) {
        return -1;
    }
	
	public static int e(String tag, String msg) {
        return -1;
    }

    public static int e(String tag, String msg, Throwable tr) {
        return -1;
    }

	/**
	 * 打印SDK运行的debug日志
	 */
	public static void logSD(String tag, String msg) {
		logSD(tag, msg, null, null);
	}

	/**
	 * 打印SDK运行的debug日志
	 */
	public static void logSD(String tag, Throwable tr) {
        // If the Throwable cannot be rendered, including when it is null, the text is null; the
        // four-argument logSD then ignores it, so nothing is written.
        logSD(tag, throwableToString(tr), null, null);
	}
	
	/**
	 * 打印SDK运行的debug日志
	 */
	public static void logSD(String tag, String msg, String logName) {
		logSD(tag, msg, null, logName);
	}

	/**
	 * 打印SDK运行的debug日志
	 */
	public static void logSD(String tag, Throwable tr, String logName) {
        logSD(tag, throwableToString(tr), null, logName);
	}
	
	public static void logSD(String tag, Throwable tr, String path, String logName){
        logSD(tag, throwableToString(tr), path, logName);
	}
	
	/**
	 * 打印SDK运行的debug日志
	 */
	public static void logSD(String tag, String msg, String path, String logName) {
        //判断日志文件是否存在，不存在则创建
        if (!TextUtils.isEmpty(msg)) {
            // Empty or null text writes nothing and creates no file. A null file is also skipped,
            // for example when no path is given and external storage is not mounted.
            File logFile = createLogFile(path, logName);
            if (logFile != null) {
                try {
                    logSDFile(tag, msg, logFile);
                } catch (IOException e) {
                    // Write failures are caught and passed to the silent w method, so logging
                    // never throws to the caller.
                    Logger.w("Logger", "logSD IOException", e);
                } catch (Exception e) {
                    Logger.w("Logger", "logSD IOException", e);
                }
            }
        }
	}
	
	/**
	 * 打印SDK运行的debug日志
	 */
    public static void logSDFile(String tag, String msg, File logFile) throws IOException {
        FileOutputStream fileOutputStream = null;
        OutputStreamWriter outputStreamWriter = null;
        try {
            // The file is opened without append, so each call replaces its contents with this
            // single entry.
            fileOutputStream = new FileOutputStream(logFile);
            outputStreamWriter = new OutputStreamWriter(fileOutputStream, "UTF-8");
            BufferedWriter logBfw = new BufferedWriter(outputStreamWriter);
            // Each entry is "==<timestamp> <tag>==>><msg>" followed by a newline; a null or empty
            // tag is written as nothing.
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddhhmmssSSS");
            logBfw.append("==");
            logBfw.append(simpleDateFormat.format(new Date(System.currentTimeMillis())));
            logBfw.append(" ");
            logBfw.append(TextUtils.isEmpty(tag) ? "" : tag);
            logBfw.append("==>>");
            logBfw.append(msg);
            logBfw.append("\n");
            // Closing the BufferedWriter flushes its buffer, and the finally block closes only the
            // inner writer and stream, so skipping this call would drop the text. Closing an
            // already closed stream again has no effect.
            logBfw.close();
        } finally {
            if (outputStreamWriter != null) {
                outputStreamWriter.close();
            }
            if (fileOutputStream != null) {
                fileOutputStream.close();
            }
        }
    }

	private static File createLogFile(String path, String logName) {
        if (TextUtils.isEmpty(logName)) {
            // The default file name is Auth.sdkNameStr followed by "_LOG.txt".
            logName = Auth.sdkNameStr + "_LOG.txt";
        }

        File logFile = null;
        try {
            // Without a path, the file goes in the external storage root, and only when that
            // storage is mounted; otherwise null is returned.
            if (TextUtils.isEmpty(path)) {
                String state = Environment.getExternalStorageState();
                if (Environment.MEDIA_MOUNTED.equals(state)) {
                    logFile = new File(Environment.getExternalStorageDirectory(), logName);
                }
            } else {
                logFile = new File(path, logName);
            }
            if (logFile != null && !logFile.exists()) {
                logFile.createNewFile();
            }
        } catch (Exception e) {
            // This failure is reported through android.util.Log rather than the silent methods
            // above, and the File is still returned even if it was not created.
            Log.e("Logger", "getLogFile Exception ", e);
            e.printStackTrace();
        }
        return logFile;
	}
	
	private static String throwableToString(Throwable tr){
        String temp = null;
        StringWriter sw = new StringWriter();
        try {
            PrintWriter pw = new PrintWriter(sw);
            // Prints the full trace, then walks the cause chain and prints each cause's trace too;
            // a null tr throws inside the try, so the method returns null.
            tr.printStackTrace(pw);
            for (Throwable ex = tr.getCause(); ex != null; ex = ex.getCause()) {
                ex.printStackTrace(pw);
            }
            temp = sw.toString();
            pw.close();
        } catch (Exception e) {
            Log.e("Logger", "throwableToStrinng Exception ", e);
            e.printStackTrace();
        }
        return temp;
	}
}
