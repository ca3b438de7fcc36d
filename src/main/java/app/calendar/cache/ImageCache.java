/*
 * Caches images fetched over HTTP in two tiers: an in-memory LruCache keyed by URL, and files in a
 * cache folder named after the URL with its non-word characters removed. getBitmap reads memory
 * first, then the file, and copies a file hit into memory. loadAsync and preload queue downloads
 * on a two-thread pool; each task writes the file through downloadToFile and puts the decoded
 * bitmap in memory. Downloads use send and getStatusCode inherited from BaseRequest, and one
 * lazily built instance serves all callers.
 */
package app.calendar.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.fsck.k9.K9;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import app.http.request.BaseRequest;
import app.http.request.RequestBuilder;

public class ImageCache extends BaseRequest {
    private static ImageCache instance;
    private LruCache<String, Bitmap> memoryCache;
    /**
     * Each queued URL is stored with value 0, and the table is cleared along with the folder
     * cleanup.
     */
    private Hashtable<String, Integer> pendingUrls;
    private File cacheDir;
    private ExecutorService executor;

    static {
        FileUtils.register(ImageCache.class);
    }

    private ImageCache(Context context) {
        // Capacity is one eighth of maxMemory() in kilobytes, so a 256 MB heap gives 32768 units.
        final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);
        int cacheSize = maxMemory / 8;
        memoryCache = new LruCache<String, Bitmap>(cacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Reports kilobytes to match the capacity unit: a 100x100 bitmap with 400 row
                // bytes gives 40000 / 1024 = 39 by integer division, and a bitmap under 1 KB
                // counts as 0.
                return bitmap.getRowBytes() * bitmap.getHeight() / 1024;
            }
        };
        pendingUrls = new Hashtable<String, Integer>();
        cacheDir = FileUtils.getOrCreateDir(context, "cache");
    }

    private Bitmap getFromMemory(String url) {
        return memoryCache.get(url);
    }

    public interface Callback {
    }

    /**
     * Synchronized so concurrent callers share one pool; with two threads, at most two downloads
     * run at a time.
     */
    public synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(2);
        }
        return executor;
    }

    /**
     * The context is used only when the first instance is built, to locate the cache folder; later
     * calls ignore it.
     */
    public static ImageCache getInstance(Context context) {
        if (instance == null) {
            instance = new ImageCache(context);
        }
        return instance;
    }

    private void putInMemory(String url, Bitmap bitmap) {
        // Keeps any existing entry for the URL, and skips null because LruCache rejects null
        // values.
        if (getFromMemory(url) == null && bitmap != null) {
            memoryCache.put(url, bitmap);
        }
    }

    public void preload(ArrayList<ActivityInfo.ActivityData> datas) {
        for (ActivityInfo.ActivityData data : datas) {
            if (getBitmap(data.logoUrl) == null) {
                loadAsync(data.logoUrl, null);
            }
        }
    }

    public synchronized void loadAsync(final String url, final Callback callback) {
        try {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {

                    // Before each download, a folder larger than 10 * 1024 * 1024 = 10485760 bytes
                    // is passed to deleteFiles and pendingUrls is cleared.
                    long size = FileUtils.getFolderSize(cacheDir);
                    if (size > 10 * 1024 * 1024) {
                        FileUtils.deleteFiles(cacheDir, false);
                        pendingUrls.clear();
                    }

                    String name = url.replaceAll("[^\\w]", "");
                    File file = new File(cacheDir, name);
                    Bitmap bitmap = downloadToFile(K9.app, url, file, 50 * 1024);
                    if (bitmap != null) {
                        putInMemory(url, bitmap);
                    }
                }
            };
            pendingUrls.put(url, 0);
            getExecutor().execute(runnable);
        } catch (Exception ignore) {

        }

    }

    /**
     * A file is decoded only when it exists with a size above 0; if the file fails to decode, the
     * method returns null and caches nothing. Any exception, such as one from a null URL, also
     * yields null.
     */
    public synchronized Bitmap getBitmap(String url) {
        try {
            String name = url.replaceAll("[^\\w]", "");
            if (getFromMemory(url) != null) {
                return getFromMemory(url);
            }
            if (FileUtils.hasChild(cacheDir, name) && FileUtils.getFolderSize(new File(cacheDir, name)) > 0) {
                Bitmap bitmap = BitmapFactory.decodeFile(cacheDir.getPath() + File.separator + name);
                putInMemory(url, bitmap);
                return bitmap;
            }
        } catch (Exception ignored) {

        }
        return null;
    }

    /**
     * Writes the body to the file only for status 200 to 206 and within limitSize bytes. A
     * limitSize of 0 or less turns the check off, and a negative length, which means the length is
     * unknown, always passes it.
     */
    public Bitmap downloadToFile(Context context, String url, File file, int limitSize) {
        HttpEntity entity;
        InputStream is = null;
        FileOutputStream fos = null;
        try {
            HttpResponse resp = send(new RequestBuilder(0, url));
            int code = getStatusCode(resp);
            if (code >= 200 && code <= 206) {
                entity = resp.getEntity();

                long totalSize = entity.getContentLength();
                Log.d("sam_test", "contentLength : " + totalSize);
                // With the 51200-byte limit that loadAsync passes, a declared length of 60000
                // returns null before any file is written.
                if (limitSize > 0 && totalSize > limitSize) {
                    return null;
                }

                if (entity != null) {
                    fos = new FileOutputStream(file);
                    is = entity.getContent();
                    byte[] oneByte = new byte[4096];
                    int len;
                    while ((len = is.read(oneByte)) != -1) {
                        fos.write(oneByte, 0, len);
                    }
                }
            }

            // Decodes the file even when nothing was downloaded, so an earlier copy may be used
            Uri uri = Uri.fromFile(file);
            return BitmapFactory.decodeStream(context.getContentResolver().openInputStream(uri));
        } catch (Exception e) {
        } finally {

            // closeQuietly ignores null, so this cleanup works even when the request failed before
            // either stream was opened.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(fos);
        }
        return null;
    }
}
