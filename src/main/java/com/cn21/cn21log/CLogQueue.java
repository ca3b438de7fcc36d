/*
 * Runs a worker thread that takes mixed items from a FIFO list guarded by the list's own monitor.
 * Producers call add and then wakeUp. A thread that is already waiting sleeps until wakeUp, even
 * if items are queued. Lines are encrypted and appended to a file named by the start of the
 * current day, and upload items run their task on this thread. The writer and writerDay are used
 * only by this thread. An interrupt while waiting closes the writer and ends the thread.
 */
package com.cn21.cn21log;

import android.util.Base64;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.util.LinkedList;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * 日志子线程: takes queued items in order. A log line is encrypted (AES/CBC with the app's key)
 * and appended to today's file; a ForceRefreshEvent flushes the file; an upload request or
 * upload params run their task here, the params after the file of their date has been found.
 */
final class CLogQueue extends Thread {
    /**
     * Its monitor guards both add and the wait in run.
     */
    private final LinkedList<Object> items = new LinkedList<>();
    private final String cacheDir;
    private final String logDir;
    private final String key;
    private final String iv;
    private Writer writer;
    private long writerDay;

    CLogQueue(String cacheDir, String logDir, String key, String iv) {
        this.cacheDir = cacheDir;
        this.logDir = logDir;
        this.key = key;
        this.iv = iv;
    }

    void add(Object item) {
        synchronized (items) {
            items.add(item);
        }
    }

    void wakeUp() {
        synchronized (items) {
            items.notifyAll();
        }
    }

    @Override
    public void run() {
        while (true) {
            Object item;
            synchronized (items) {
                // Loops so that a wakeUp with an empty queue, or a spurious wakeup, goes back to
                // waiting.
                while (items.isEmpty()) {
                    try {
                        items.wait();
                    } catch (InterruptedException e) {
                        closeWriter();
                        return;
                    }
                }
                // The item is removed under the lock but handled outside it, so producers are not
                // blocked during file work.
                item = items.removeFirst();
            }
            // A failing item is logged only in debug mode, and the loop goes on to the next item.
            try {
                handle(item);
            } catch (Exception e) {
                if (ClogManager.debug)
                    Log.d("CLOG_DEBUG", "log thread | " + e.getMessage());
            }
        }
    }

    private void handle(Object item) throws Exception {
        if (item instanceof String) {
            write((String) item);
        } else if (item instanceof ForceRefreshEvent) {
            if (writer != null)
                writer.flush();
        } else if (item instanceof CLogUploadRequest) {
            ((CLogUploadRequest) item).task.run();
        } else if (item instanceof UploadParams) {
            UploadParams params = (UploadParams) item;
            // logDate must be a day start in ms; if it cannot be parsed, the exception skips the
            // task.
            params.filePath = prepareFile(Long.parseLong(params.logDate));
            params.task.run();
        }
    }

    private void write(String line) throws Exception {
        long day = CLogPrefs.getCurrentDayStart();
        // The writer is reopened whenever the day changes, so each day's lines go to their own
        // file. If logDir cannot be created, the file goes to cacheDir instead; it is opened in
        // append mode.
        if (writer == null || writerDay != day) {
            closeWriter();
            File dir = new File(logDir);
            if (!dir.isDirectory() && !dir.mkdirs())
                dir = new File(cacheDir);
            writer = new FileWriter(new File(dir, String.valueOf(day)), true);
            writerDay = day;
        }
        // Each line is encrypted separately with the same key and IV and written as one Base64
        // line, so lines can be decrypted one at a time. AES needs a 16-, 24- or 32-byte key and a
        // 16-byte IV; a 16-character key from CLogPrefs.generateKey gives 16 bytes.
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes("UTF-8"), "AES"),
                new IvParameterSpec(iv.getBytes("UTF-8")));
        writer.write(Base64.encodeToString(cipher.doFinal(line.getBytes("UTF-8")), Base64.NO_WRAP));
        writer.write('\n');
    }

    /**
     * Path of the file to upload for that day, or null if there is none. Today's file is still
     * being written, so a flushed copy (".copy") is sent instead.
     */
    private String prepareFile(long day) throws IOException {
        // Looks only in logDir.
        File file = new File(logDir, String.valueOf(day));
        if (!file.isFile())
            return null;
        // A file that is not open for writing is sent as it is.
        if (writer == null || writerDay != day)
            return file.getAbsolutePath();
        // Flushing first makes the copy hold every line written so far. An earlier copy of the
        // same day is overwritten.
        writer.flush();
        File copy = new File(logDir, day + ".copy");
        InputStream in = new FileInputStream(file);
        OutputStream out = new FileOutputStream(copy);
        try {
            byte[] buf = new byte[4096];
            int n;
            while ((n = in.read(buf)) != -1)
                out.write(buf, 0, n);
        } finally {
            in.close();
            out.close();
        }
        return copy.getAbsolutePath();
    }

    private void closeWriter() {
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Nulling the writer makes the next write reopen a file.
            writer = null;
        }
    }
}
