/*
 * Loads avatar badge bitmaps for email addresses on a background executor and reports each result
 * through a replaceable callback. requestAvatar queues one request per address and starts a single
 * processQueue worker when none is active, so init must be called first to supply the executor.
 * The worker takes the first uncancelled request, maps the address to a badge id through
 * AvatarDiskCache, and checks the soft-reference memory cache and then the disk cache. Only on a
 * miss, and only for addresses containing "@189.cn", does it ask MailApiClient for the badge URL,
 * throttled to once per ten minutes per address, then downloads and caches the image. cancelAll
 * stops the worker, cancels the queue and clears the memory cache, after which init must be called
 * again.
 */
package com.cyrovio.mailapp.avatar;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.text.TextUtils;

import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.BadgeInfo;
import com.fsck.k9.K9;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import org.apache.commons.io.IOUtils;

public class AvatarLoader {

    /**
     * Request states: a request already PROCESSING keeps that state when re-requested, and the
     * worker's finally block sets DONE on success or WAITING otherwise just before removing the
     * request.
     */
    private static final int WAITING = 0;
    private static final int PROCESSING = 1;
    private static final int DONE = 2;

    /**
     * A soft reference lets the garbage collector reclaim cached bitmaps under memory pressure,
     * and getCachedBitmap drops entries whose bitmap has been collected or recycled.
     */
    private static class BitmapHolder {
        public SoftReference<Bitmap> bitmapRef;
    }

    /**
     * One queued request per email address; state and cancelled are read and written while holding
     * the request's own monitor.
     */
    private static class AvatarRequest {
        public String email;
        public int state;
        public boolean cancelled;
    }

    /**
     * Wrapper returned by getCachedBitmap, so callers receive either a live bitmap or null.
     */
    public static class AvatarBitmap {
        public Bitmap bitmap;

        public AvatarBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
        }
    }

    /**
     * Pending requests in insertion order, guarded by synchronizing on the list itself, and always
     * locked before any single request.
     */
    private ArrayList<AvatarRequest> requests = new ArrayList<AvatarRequest>(10);
    /**
     * Badge id to download URL, filled after a successful badge lookup so a later request for the
     * same badge id skips the API call.
     */
    private HashMap<String, String> badgeUrls = new HashMap<String, String>();
    /**
     * Created lazily by the worker for accountName and set to null when loading stops.
     */
    private MailApiClient mailApi = null;
    private String accountName;
    /**
     * Set by cancelAll and cleared by init; the worker loop exits as soon as it sees true.
     */
    private boolean stopped = false;
    private CallbackDispatcher callbackDispatcher = new CallbackDispatcher();
    private Executor executor = null;
    /**
     * True from the moment requestAvatar schedules processQueue until the worker exits, so
     * requestAvatar schedules a new worker only when none is active.
     */
    private boolean workerRunning = false;
    /**
     * Memory cache keyed by badge id, not by email address, so addresses that share a badge share
     * one bitmap.
     */
    private HashMap<String, BitmapHolder> bitmapCache = new HashMap<String, BitmapHolder>();

    /**
     * Returns the time in milliseconds of the last badge lookup stored under the given key, or 0
     * when none is stored, so the first lookup is never throttled; processQueue passes the email
     * address as the key.
     */
    public static long getLastRequestTime(String accountName) {
        SharedPreferences preferences = K9.app.getSharedPreferences("AVATAR_BADGE_REQUEST_TIME", Context.MODE_PRIVATE);
        // Reads and writes both lock the same preferences object, so a read never interleaves with
        // a write in this class.
        synchronized (preferences) {
            return preferences.getLong("Avatar_Badge_Request_lastTime_" + accountName, 0);
        }
    }

    /**
     * Stores the lookup time with commit, which writes synchronously before the method returns.
     */
    public static void setLastRequestTime(String accountName, long lastTime) {
        SharedPreferences preferences = K9.app.getSharedPreferences("AVATAR_BADGE_REQUEST_TIME", Context.MODE_PRIVATE);
        synchronized (preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong("Avatar_Badge_Request_lastTime_" + accountName, lastTime);
            editor.commit();
        }
    }

    /**
     * Returns false only when the loader is stopped. A duplicate address reuses its queued
     * request, clears its cancelled flag and resets it to WAITING unless it is already processing.
     * Only a newly added request can start a worker.
     */
    public boolean requestAvatar(String email) {
        if (stopped) {
            return false;
        }
        boolean exists = false;
        AvatarRequest req = null;
        // Check the avatar is already requested
        synchronized (requests) {
            Iterator<AvatarRequest> it = requests.iterator();
            while (it.hasNext()) {
                req = it.next();
                if (req.email.equals(email)) {
                    exists = true;
                    break;
                }
            }
            if (!exists) { // Avatar was not requested; add it.
                req = new AvatarRequest();
                req.email = email;
                requests.add(req);
            }
            // Lock order is requests first, then the request, matching processQueue and cancelAll.
            synchronized (req) {
                req.cancelled = false;
                if (PROCESSING != req.state) {
                    req.state = WAITING;
                }
            }
        }
        if (!exists) {
            // This check-and-set pairs with the worker's exit check under the same locks: a
            // request added just before the worker stops is seen by its isEmpty test, and one
            // added after sees workerRunning false and starts a new worker.
            synchronized (this) {
                if (!workerRunning && !stopped) {
                    workerRunning = true;
                    executor.execute(new Runnable() {
                        @Override
                        public void run() {
                            processQueue();
                        }
                    });
                }
            }
        }
        return true;
    }

    /**
     * Must precede requestAvatar; clearing stopped makes the loader usable again after cancelAll.
     */
    public synchronized void init(String accountName, Executor executor) {
        this.accountName = accountName;
        this.executor = executor;
        this.stopped = false;
    }

    public void setCallback(AvatarCallback callback) {
        callbackDispatcher.setCallback(callback);
    }

    /**
     * Returns null on a miss. A holder whose bitmap was collected or recycled is removed, so the
     * next lookup falls through to the disk cache.
     */
    public AvatarBitmap getCachedBitmap(String key) {
        synchronized (bitmapCache) {
            BitmapHolder holder = bitmapCache.get(key);
            if (null != holder) {
                if (null != holder.bitmapRef) {
                    Bitmap bitmap = holder.bitmapRef.get();
                    if (null != bitmap) {
                        if (bitmap.isRecycled()) {
                            bitmapCache.remove(key);
                            return null;
                        } else {
                            return new AvatarBitmap(bitmap);
                        }
                    } else {
                        bitmapCache.remove(key);
                    }
                }
            }
        }
        return null;
    }

    /**
     * Replaces any existing entry for the key.
     */
    private void cacheBitmap(String key, Bitmap bitmap) {
        synchronized (bitmapCache) {
            BitmapHolder holder = new BitmapHolder();
            holder.bitmapRef = new SoftReference<Bitmap>(bitmap);
            bitmapCache.put(key, holder);
        }
    }

    /**
     * Runs on the executor and loops until the queue is empty or the loader is stopped, handling
     * one request per pass.
     */
    private void processQueue() {
        while (!stopped) {
            AvatarRequest req = null;
            String email = null;
            Bitmap bitmap = null;
            // Get the first unprocessed request
            synchronized (requests) {
                Iterator<AvatarRequest> it = requests.iterator();
                while (it.hasNext()) {
                    // Cancelled requests are skipped; the first uncancelled one is marked
                    // PROCESSING and taken.
                    req = it.next();
                    synchronized (req) {
                        if (!req.cancelled) {
                            email = req.email;
                            req.state = PROCESSING;
                            break;
                        }
                    }
                    // Reset so that req stays null when every queued request is cancelled.
                    req = null;
                }
            }
            if (null == req || TextUtils.isEmpty(email)) { // No request to
                                                           // process.
                // So close the worker thread
                synchronized (this) {
                    synchronized (requests) {
                        if (!requests.isEmpty()) {
                            // Goes back to the while condition, so a stop requested meanwhile
                            // still ends the loop.
                            continue; // Another request is added. Restart the
                                      // loop
                        }
                        workerRunning = false;
                    }
                }
                break;
            }
            // Now there is a request. Process it.
            String badgeId = AvatarDiskCache.getInstance().getBadgeId(email);
            if (!TextUtils.isEmpty(badgeId)) {
                AvatarBitmap bitmapInfo = getCachedBitmap(badgeId);
                if (null != bitmapInfo) {
                    bitmap = bitmapInfo.bitmap;
                }
                AvatarDiskCache diskCache = AvatarDiskCache.getInstance();
                if (null == bitmap) {
                    if (1 == diskCache.hasCachedBitmap(badgeId)) {
                        bitmap = diskCache.getBitmap(badgeId);
                        if (null != bitmap) {
                            cacheBitmap(badgeId, bitmap);
                        }
                    }
                }
            }
            InputStream is = null;
            OutputStream fos = null;
            File tmpFile = null;
            String bUrl = "";
            try {
                // Load avatarBadge from net and notify
                if (null == bitmap) {
                    // The throttle window is 10 * 60 * 1000 = 600000 ms. Example: a lookup stored
                    // at t and a request at t + 300000 is skipped, the bitmap stays null and no
                    // callback fires.
                    if ((System.currentTimeMillis() - getLastRequestTime(email)) < (10 * 60 * 1000)) {
                        // A request has been sent in the last 10 minutes
                        bitmap = null;
                    } else {
                        // Addresses without "@189.cn" that missed both caches end without any
                        // callback.
                        if (email.contains("@189.cn")) {
                            String newBadgeId = "";
                            if (!TextUtils.isEmpty(badgeId)) {
                                // A known badge id with a stored URL skips the API call and goes
                                // straight to the download.
                                bUrl = badgeUrls.get(badgeId);
                            } else {
                                bUrl = "";
                            }
                            if (TextUtils.isEmpty(bUrl)) {
                                if (null == mailApi) {
                                    MailApiClient clnt = MailApiClient.getInstance(accountName);
                                    // Assigned under this because cancelAll sets mailApi to null
                                    // under the same lock.
                                    synchronized (this) {
                                        mailApi = clnt;
                                    }
                                }
                                // Load the badge info from net
                                BadgeInfo badgeInfo = mailApi.getBadgeInfo(email);
                                // A lookup counts only with errorCode 0 and a non-empty URL; the
                                // new badge id is then stored both as the URL key and as the
                                // address's badge id on disk.
                                if (null != badgeInfo && 0 == badgeInfo.errorCode && null != badgeInfo.data
                                        && !TextUtils.isEmpty(badgeInfo.data.url)) {
                                    // Found and loaded. Cache the download url.
                                    bUrl = badgeInfo.data.url;
                                    newBadgeId = badgeInfo.data.badge;
                                    badgeUrls.put(newBadgeId, bUrl);
                                    AvatarDiskCache.getInstance().putBadgeId(email, newBadgeId);
                                }

                                // Remember when the request was sent
                                setLastRequestTime(email, System.currentTimeMillis());
                            }

                            // Another address may already have cached the newly found badge, so
                            // both caches are checked before downloading.
                            if (!TextUtils.isEmpty(newBadgeId)) {
                                AvatarBitmap bitmapInfo = getCachedBitmap(newBadgeId);
                                if (null != bitmapInfo) {
                                    bitmap = bitmapInfo.bitmap;
                                }
                                if (null == bitmap) {
                                    if (1 == AvatarDiskCache.getInstance().hasCachedBitmap(newBadgeId)) {
                                        bitmap = AvatarDiskCache.getInstance().getBitmap(newBadgeId);
                                        if (null != bitmap) {
                                            cacheBitmap(newBadgeId, bitmap);
                                        }
                                    }
                                }
                            }

                            if (null == bitmap && !TextUtils.isEmpty(bUrl)) {
                                // Load avatarBadge from net
                                tmpFile = new File(AppStorage.getTempDir().getAbsolutePath(), System.currentTimeMillis()
                                        + ".temporary");
                                fos = new FileOutputStream(tmpFile);
                                int len = 0;
                                is = (new URL(bUrl)).openStream();
                                byte[] data = new byte[2048];
                                while ((len = is.read(data)) != -1) {
                                    fos.write(data, 0, len);
                                }
                                // Closed before saveAvatarFile so the saved file is complete; the
                                // later quiet close in finally is harmless.
                                fos.close();
                                // The image is saved and decoded under the new badge id when one
                                // was found, otherwise under the badge id read at the start.
                                AvatarDiskCache.getInstance().saveAvatarFile(
                                        !TextUtils.isEmpty(newBadgeId) ? newBadgeId : badgeId, tmpFile);
                                bitmap = AvatarDiskCache.getInstance().getBitmap(!TextUtils.isEmpty(newBadgeId) ? newBadgeId
                                        : badgeId);
                                if (null == bitmap) {
                                    // A file that cannot be decoded becomes an IOException and is
                                    // reported through onLoadFailed.
                                    throw new IOException("Decode avatarBadge failed.");
                                } else {
                                    cacheBitmap(newBadgeId, bitmap);
                                }
                            }
                        }
                    }
                }
                // A callback fires only when a bitmap was found; throttled, unsupported or
                // URL-less requests end silently.
                if (null != bitmap) {
                    callbackDispatcher.onBitmapLoaded(email, bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // CancellationException is logged but not passed to onLoadFailed.
                if (!(e instanceof CancellationException)) {
                    callbackDispatcher.onLoadFailed(email, e);
                }
            } finally {
                // The request is removed whatever the outcome, so the same address can be
                // requested again later.
                synchronized (requests) {
                    synchronized (req) {
                        req.state = null == bitmap ? WAITING : DONE;
                    }
                    requests.remove(req);
                }
                IOUtils.closeQuietly(is);
                IOUtils.closeQuietly(fos);
                if (null != tmpFile && tmpFile.exists()) {
                    tmpFile.delete();
                }
            }
        }
        // When stopped while running, the worker does the cleanup that cancelAll skipped because a
        // worker was active.
        if (stopped) { // Clear the queue
            synchronized (bitmapCache) {
                bitmapCache.clear();
            }
            callbackDispatcher.onCleared();
            // destroy mailapi client
            synchronized (this) {
                if (null != mailApi) {
                    mailApi = null;
                }
                workerRunning = false;
            }
        }
    }

    /**
     * Only the first call after init has any effect; later calls return at the stopped check.
     */
    public void cancelAll() {
        synchronized (this) {
            if (stopped) {
                return;
            }
            stopped = true;
            // destroy mailapi client
            if (null != mailApi) {
                mailApi = null;
            }
        }
        // With no worker running the cache is cleared and onCleared is sent here; otherwise the
        // worker does it on exit.
        if (!workerRunning) {
            synchronized (bitmapCache) {
                bitmapCache.clear();
            }
            callbackDispatcher.onCleared();
        }
        // Cancel all requests
        synchronized (requests) {
            Iterator<AvatarRequest> it = requests.iterator();
            // Each request is flagged cancelled under its own lock before the list is cleared, so
            // a worker in the middle of its scan skips it.
            while (it.hasNext()) {
                AvatarRequest req = it.next();
                synchronized (req) {
                    req.cancelled = true;
                }
            }
            requests.clear();
        }
    }

    /**
     * onBitmapLoaded and onLoadFailed are called on the worker thread; onCleared comes from the
     * worker or from the thread calling cancelAll.
     */
    public interface AvatarCallback {
        void onBitmapLoaded(String email, Bitmap avatar);

        void onLoadFailed(String email, Throwable e);

        void onCleared();
    }

    /**
     * Forwards each event to the current callback, dropping it while none is set; all methods
     * share the dispatcher's lock, so a callback is never replaced in the middle of a dispatch.
     */
    private class CallbackDispatcher implements AvatarCallback {
        AvatarCallback callback = null;

        public synchronized void setCallback(AvatarCallback clnt) {
            this.callback = clnt;
        }

        @Override
        public synchronized void onBitmapLoaded(String email, Bitmap avatar) {
            if (null != callback) {
                callback.onBitmapLoaded(email, avatar);
            }
        }

        @Override
        public synchronized void onLoadFailed(String email, Throwable e) {
            if (null != callback) {
                callback.onLoadFailed(email, e);
            }
        }

        @Override
        public synchronized void onCleared() {
            if (null != callback) {
                callback.onCleared();
            }
        }
    }
}
