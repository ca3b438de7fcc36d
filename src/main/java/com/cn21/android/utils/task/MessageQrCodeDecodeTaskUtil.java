/*
 * Decodes QR codes from images found in mail and keeps each result in a shared in-memory list
 * keyed by the image source, so repeat requests reuse it. decodeAsync runs a background task that
 * first checks that list. On a miss, the task reads the image from a content URI or downloads it
 * into a uniquely named temp file, decodes it, and reports the result to the registered callback.
 * decodeAttachment does the same synchronously for a stored attachment. deleteTempImages removes
 * the temp files by their name prefix.
 */
package com.cn21.android.utils.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.cn21.android.utils.CommonUtils;
import com.cn21.android.utils.ThumbnailDownloader;
import com.cyrovio.mailapp.qrcode.decoding.QrCodeDecoder;
import com.fsck.k9.K9;
import com.fsck.k9.provider.AttachmentProvider;
import com.google.zxing.Result;

import app.task.BackgroundTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.Executor;

import org.apache.commons.io.IOUtils;

public class MessageQrCodeDecodeTaskUtil {
    /**
     * key is the source the image came from. file is the temp copy of the image, and stays null
     * for results made by decodeAttachment.
     */
    public class DecodeResult {
        public String key;
        public String text;
        public File file;
        public boolean decoded;
    }

    private class DecodeTask extends BackgroundTask<Void, Void, DecodeResult> {
        private File tempFile;
        private String source;
        private int mode;

        public DecodeTask(String source, int mode) {
            this.source = source;
            this.mode = mode;
            // The timestamp plus a random UUID keeps names unique across tasks. The qr_image_tmp_
            // prefix is what deleteTempImages matches.
            this.tempFile = new File(K9.getTempDirPath() + "/qr_image_tmp_" + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".jpg");
        }

        @Override
        protected void onPostExecute(DecodeResult decodeResult) {
            super.onPostExecute(decodeResult);

            // A null result means the task hit an exception, and the callback is then not called
            // at all.
            if (callback != null && decodeResult != null) {
                callback.onResult(decodeResult);
            }
        }

        @Override
        protected DecodeResult doInBackground(Void... params) {
            try {
                // A cached entry is returned as is, even one whose decode failed, so the image is
                // not fetched again.
                DecodeResult result = findCachedResult(source);
                if (result != null) {
                    return result;
                }
                Bitmap bitmap;

                // mode 1 reads the image from a content URI, otherwise it is downloaded
                if (mode == 1) {
                    bitmap = fetchToFileThumbnail(source, tempFile);
                } else {
                    ThumbnailDownloader thumbnailDownloader = new ThumbnailDownloader();
                    bitmap = thumbnailDownloader.downloadThumbnail(context, source, tempFile, 5 * 1024 * 1024);
                }
                // Both outcomes are stored: a result with decoded false still records the source
                // and temp file, so later calls skip the fetch.
                Result zxResult = QrCodeDecoder.decode(bitmap);
                if (zxResult != null) {
                    result = new DecodeResult();
                    result.decoded = true;
                    result.key = source;
                    result.file = tempFile;
                    result.text = zxResult.getText();
                } else {
                    result = new DecodeResult();
                    result.decoded = false;
                    result.key = source;
                    result.file = tempFile;
                }
                // Locked because tasks on executor threads append while other threads scan the
                // list in findCachedResult.
                synchronized (decodedResults) {
                    decodedResults.add(result);
                }
                return result;
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return null;
        }
    }

    public MessageQrCodeDecodeTaskUtil(Context context) {
        this.context = context;
        decodedResults = new ArrayList<DecodeResult>();
    }

    public interface DecodeCallback {
        void onResult(DecodeResult result);
    }

    private DecodeCallback callback;
    private Context context;

    private ArrayList<DecodeResult> decodedResults;

    public void setCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    public void decodeAsync(Executor executor, String source, int mode) {
        DecodeTask task = new DecodeTask(source, mode);
        // The cache is checked inside the task, so each call returns at once and does its lookup
        // off the calling thread.
        task.executeOnExecutor(executor);
    }

    /**
     * Linear scan returning the first entry whose key equals source, or null when none does.
     */
    private DecodeResult findCachedResult(String source) {
        DecodeResult cachedResult = null;
        synchronized (decodedResults) {
            for (DecodeResult result : decodedResults) {
                if (result.key.equals(source)) {
                    cachedResult = result;
                    break;
                }
            }
        }
        return cachedResult;
    }

    public DecodeResult decodeAttachment(String accoutUuid, long messagePartId) {
        Uri attachmentUri = AttachmentProvider.getAttachmentUri(accoutUuid, messagePartId, true);
        // The _normal suffix keeps these keys apart from the plain source strings used by the
        // async tasks.
        DecodeResult result = findCachedResult(attachmentUri.toString() + "_normal");

        if (result != null) {
            return result;
        }

        Bitmap bitmap = CommonUtils.decodeAttachmentBitmap(context, accoutUuid, messagePartId, 100, 100);
        // Misses are not cached here: no bitmap or no QR code returns null, so the next call tries
        // again.
        if (bitmap == null) {
            return null;
        }
        Result zxResult = QrCodeDecoder.decode(bitmap);
        if (zxResult == null) {
            return null;
        }

        result = new DecodeResult();
        result.key = attachmentUri.toString() + "_normal";
        result.text = zxResult.getText();

        synchronized (decodedResults) {
            decodedResults.add(result);
        }

        return result;
    }

    /**
     * Copies the content URI's bytes into thumbFile, then decodes that file at 100 by 100 through
     * CommonUtils. Any exception gives null, and both streams are closed in every case.
     */
    private Bitmap fetchToFileThumbnail(String attachmentUri, File thumbFile) {
        FileOutputStream fileOutputStream = null;
        InputStream inputStream = null;

        try {
            Uri uri = Uri.parse(attachmentUri);
            fileOutputStream = new FileOutputStream(thumbFile);
            inputStream = context.getContentResolver().openInputStream(uri);
            IOUtils.copy(inputStream, fileOutputStream);
            return CommonUtils.decodeFileBitmap(context, thumbFile, 100, 100);

        } catch (Exception ex) {
        } finally {
            IOUtils.closeQuietly(fileOutputStream);
            IOUtils.closeQuietly(inputStream);
        }
        return null;
    }

    public void deleteTempImages() {
        // Runs on a new thread so listing and deleting files stay off the caller's thread;
        // failures are ignored.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File dir = new File(K9.getTempDirPath());
                    if (!dir.exists()) return;
                    File[] files = dir.listFiles();
                    if (files == null || files.length == 0) return;
                    for (File file : files) {
                        if (file.getName().contains("qr_image_tmp_")) {
                            file.delete();
                        }
                    }
                } catch (Exception ex) {
                }
            }
        }).start();
    }

}
