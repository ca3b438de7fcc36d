/*
 * Appends timestamped lines to "Log.txt" in a "189Log" folder under the app directory, through a
 * lazily created singleton. When no writer exists, writeLine opens the file in append mode, writes
 * "yyyy-MM-dd HH:mm:ss : line", flushes and closes it again, so each line costs one open and one
 * close. When the app directory is unavailable no file is opened and lines are dropped without
 * error.
 */
package com.cn21.android.utils;

import android.text.TextUtils;
import android.util.Log;

import com.cyrovio.mailapp.Mail189App;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileLogger {

    private static FileLogger instance;
    private OutputStreamWriter writer;

    /**
     * SimpleDateFormat is not thread-safe; here it is used only inside the synchronized writeLine.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat(
            "yyyy-MM-dd HH:mm:ss");

    private String logFilePath;
    private String logDir;
    private String logFileName = "Log.txt";

    private FileLogger() {
        initWriter();
    }

    private void ensureLogDir() {
        if (logDir != null) {
            File dirs = new File(logDir);
            dirs.mkdirs();
        }
    }

    public static synchronized FileLogger getInstance() {
        if (instance == null) {
            instance = new FileLogger();
        }
        return instance;
    }

    /**
     * The path is computed once and then reused. If getAppDirectory returns null, the path stays
     * empty and writer stays null, so writeLine skips that line.
     */
    private void initWriter() {
        if (TextUtils.isEmpty(logFilePath)) {
            File appDir = Mail189App.getAppDirectory();
            if (appDir != null) {
                logDir = appDir.getAbsolutePath() + File.separator + "189Log";
                logFilePath = logDir + File.separator + logFileName;
            }

        }
        if (TextUtils.isEmpty(logFilePath)) {
            return;
        }
        try {
            ensureLogDir();
            writer = new OutputStreamWriter(new FileOutputStream(
                    logFilePath, true));
        } catch (FileNotFoundException e1) {
            Log.e("189mail_Log", e1.getMessage(), e1);
            // A second attempt after recreating the folder, for a directory removed between calls.
            try {
                ensureLogDir();
                writer = new OutputStreamWriter(new FileOutputStream(
                        logFilePath, true));
            } catch (FileNotFoundException e2) {
                Log.e("189mail_Log", e1.getMessage(), e2);
            }
        }
    }

    public synchronized void writeLine(String line) {

        if (writer == null) {
            initWriter();
        }

        if (writer != null) {

            synchronized (writer) {
                try {
                    Date date = new Date();
                    writer.write(dateFormat.format(date) + " : " + line);
                    writer.write("\n");
                    writer.flush();
                } catch (IOException e1) {
                    initWriter();
                    Date date = new Date();

                    try {
                        writer.write(dateFormat.format(date) + " : " + line);
                        writer.write("\n");
                        writer.flush();
                    } catch (IOException e2) {
                        Log.e("189mail_Log", e1.getMessage(), e1);
                    }
                } finally {
                    // Closing in finally leaves writer null, so the next writeLine reopens the
                    // file through initWriter.
                    closeWriter();
                }
            }

        }

    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            writer = null;
        }
    }
}
