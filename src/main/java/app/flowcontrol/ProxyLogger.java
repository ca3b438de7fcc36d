/*
 * Appends timestamped lines to a text file under the app's folder on external storage, through a
 * lazily created singleton that logDebug uses. The constructor opens the writer in append mode.
 * writeLog closes the writer after every line and reopens it on the next call when bw is null, so
 * each line costs one open, write, flush and close.
 */
package app.flowcontrol;

import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import com.fsck.k9.K9;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ProxyLogger {
	private static ProxyLogger logger = null;
	/**
	 * Set to the external storage root on the first openWriter call and kept for the life of the
	 * process.
	 */
	private static File parentPath = null;
	private String logFilePath;
	private String baseFilePath;
	private String fileName = "Log.txt";
	private OutputStreamWriter bw = null;
	private SimpleDateFormat dateFormat = new SimpleDateFormat(
			"yyyy-MM-dd HH:mm:ss");

	private ProxyLogger() {
		openWriter();
	}

	private void mkFile() {
		if (baseFilePath != null) {
			File file = new File(baseFilePath);
			file.mkdirs();
		}
	}

	public static synchronized ProxyLogger getInstance() {
		if (logger == null) {
			logger = new ProxyLogger();
		}
		return logger;
	}

	public static File getAppLogDir() {
		// Gives <external storage>/<package name>; while parentPath is still null the File is just
		// the package name as a relative path.
		String packageName = K9.app.getPackageName();
		File appDir = new File(parentPath, packageName);
		return appDir;
	}

	private void openWriter() {

		if(parentPath == null) {
			parentPath = Environment.getExternalStorageDirectory();
		}

		// Paths are worked out only once; later reopens reuse logFilePath, e.g.
		// <storage>/<package>/189Log/Log.txt.
		if (TextUtils.isEmpty(logFilePath)) {
			File file = getAppLogDir();
			if (file != null) {
				baseFilePath = file.getAbsolutePath() + File.separator
						+ "189Log";
				logFilePath = baseFilePath + File.separator + fileName;
			}
		}
		try {
			mkFile();
			// Append mode keeps earlier lines on each reopen; on FileNotFoundException it
			// recreates the folder and tries once more, and if that also fails, writeLog skips any
			// line written while bw is null.
			bw = new OutputStreamWriter(new FileOutputStream(logFilePath, true));
		} catch (FileNotFoundException e) {
			Log.e("189mail_ProxyLog", e.getMessage(), e);
			try {
				mkFile();
				bw = new OutputStreamWriter(new FileOutputStream(logFilePath,
						true));
			} catch (FileNotFoundException e1) {
				Log.e("189mail_ProxyLog", e.getMessage(), e1);
			}
		}
	}

	public synchronized void writeLog(String pstr_Log) {
		if (bw == null) {
			openWriter();
		}
		if (bw != null) {
			synchronized (bw) {
				try {
					Date tdate = new Date();
					bw.write(dateFormat.format(tdate) + " : " + pstr_Log);
					bw.write("\n");
					bw.flush();
				} catch (IOException tioe_e) {
					// 如果写入失败则重新打开一次
					openWriter();
					Date tdate = new Date();
					try {
						bw.write(dateFormat.format(tdate) + " : " + pstr_Log);
						bw.write("\n");
						bw.flush();
					} catch (IOException e) {
						Log.e("189mail_ProxyLog", tioe_e.getMessage(), tioe_e);
					}

				} finally {
					// Closing here and setting bw to null makes the next writeLog reopen the file,
					// so no handle stays open between calls.
					closeWriter();
				}
			}
		}
	}

	private void closeWriter() {
		if (bw != null) {
			try {
				bw.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
			bw = null;
		}
	}
}
