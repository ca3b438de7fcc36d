/*
 * Loads account avatars in the background for one signed-in user and reports each result to a
 * listener. requestAvatar queues one AvatarTask per account and starts processTasks on the
 * executor when no loop is running. For each task the loop checks a soft-reference memory cache,
 * then ImageCache. Failing both, it finds a portrait URL through BusinessVoCenter or the cloud
 * platform service, downloads the image and saves it through ImageCache. pendingTasks and cache
 * are each locked on themselves, while running, stopped and platformService change under this
 * object's lock.
 */
package com.cyrovio.mailapp.avatar;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.Log;

import com.cn21.android.utils.AccountUtils;
import com.cn21.sdk.ecloud.netapi.ECloudConfig;
import com.cn21.sdk.ecloud.netapi.ECloudServiceFactory;
import com.cn21.sdk.ecloud.netapi.FrontendService;
import com.cn21.sdk.ecloud.netapi.PlatformService;
import com.cn21.sdk.ecloud.netapi.Session;
import com.cn21.sdk.ecloud.netapi.bean.AccessTokenBean;
import com.cn21.sdk.ecloud.netapi.bean.UserExtList;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.business.BusinessVoCenter;
import com.fsck.k9.K9;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executor;

import org.apache.commons.io.IOUtils;

public class AvatarLoader2 {


	/**
	 * A task stays in pendingTasks while it is being processed, so a repeat request for the same
	 * account finds it instead of adding a second task.
	 */
	private static class AvatarTask {
		public String account;
		public int state; // 0, 1, 2: pending, running, done.
		public boolean cancelled;
	}
	
	/**
	 * The soft reference lets the garbage collector reclaim the bitmap. lastAccess drives
	 * eviction.
	 */
	private static class CacheEntry {
		public SoftReference<Bitmap> bitmapRef;
		public long lastAccess;
	}
	
	public static class BitmapResult {
		public Bitmap bitmap;
		
		public BitmapResult(Bitmap bitmap) {
			this.bitmap = bitmap;
		}
	}
	
	public interface AvatarListener {
		public void onAvatarLoaded(String account, Bitmap avatar);
		public void onAvatarFailed(String account, Throwable error);
		public void onFinished();
	}
	
	/**
	 * Every callback shares this object's lock with setTarget, so swapping listeners cannot
	 * interleave with a delivery. With no target set, events are dropped.
	 */
	private class ForwardingListener implements AvatarListener {

		AvatarListener target = null;
		
		public synchronized void setTarget(AvatarListener listener) {
			this.target = listener;
		}
		
		@Override
		public synchronized void onAvatarLoaded(String account, Bitmap avatar) {
			if (target != null) {
				target.onAvatarLoaded(account, avatar);
			}
		}

		@Override
		public synchronized void onAvatarFailed(String account, Throwable error) {
			if (target != null) {
				target.onAvatarFailed(account, error);
			}
		}

		@Override
		public synchronized void onFinished() {
			if (target != null) {
				target.onFinished();
			}
		}
		
	}

	private String userId;
	private String userAccount;
	private Executor executor;
	private boolean running;
	
	private ArrayList<AvatarTask> pendingTasks = new ArrayList<AvatarTask>(10);
	private HashMap<String, CacheEntry> cache = new HashMap<String, CacheEntry>();
	private int maxCacheSize = 0;
	
	// 记录每个账号的头像URL地址
	private HashMap<String, String> portraitUrls = new HashMap<String, String>();
	private PlatformService platformService = null;
	
	private boolean stopped = false; 
	
	private ForwardingListener listenerDelegate = new ForwardingListener();
	
	/**
	 * Called with the cache lock held, it returns whether one more entry fits, and a limit of 0
	 * stores nothing. When the cache is full it removes the first entry whose bitmap was
	 * collected, or else the least recently accessed one. For example, with a limit of 2 and live
	 * entries A (lastAccess 100) and B (200), A is removed.
	 */
	private boolean evictEntry() {
		if (maxCacheSize == 0) return false;
		
		if (cache.size() < maxCacheSize) {
			return true;
		}
		
		long earliestAccess = System.currentTimeMillis() + 1l;
		String earliestItem = null;
		for (Map.Entry<String, CacheEntry> entry : cache.entrySet()) {
			CacheEntry cacheEntry = entry.getValue();
			SoftReference<Bitmap> bitmapRef = cacheEntry.bitmapRef;
			if ((bitmapRef != null) && (bitmapRef.get() == null)) {
				earliestItem = entry.getKey();
				break;
			}
			if (cacheEntry.lastAccess < earliestAccess) {
				earliestItem = entry.getKey();
				earliestAccess = cacheEntry.lastAccess;
			}
		}
		if (earliestItem != null) {
			cache.remove(earliestItem);
			return true;
		} else {
			return false;
		}
	}
	
	/**
	 * Returns null on a miss, or when the bitmap was collected or recycled, and also removes such
	 * entries. A hit refreshes lastAccess for eviction.
	 */
	public BitmapResult getCachedAvatar(String account) {
		CacheEntry cacheEntry;
		synchronized (cache) {
			cacheEntry = cache.get(account);
			if (cacheEntry != null) {
				cacheEntry.lastAccess = System.currentTimeMillis();
				if (cacheEntry.bitmapRef == null) {
					return new BitmapResult(null);
				}
				
				Bitmap bitmap = cacheEntry.bitmapRef.get();
				if (bitmap != null) {
					if (bitmap.isRecycled()) {
						cache.remove(account);
						return null;
					}
					return new BitmapResult(bitmap);
				}
				cache.remove(account);
			}
			return null;
		}
	}
	
	/**
	 * Must run before requestAvatar, which hands work to this executor. It also clears stopped, so
	 * requests are accepted again after stop.
	 */
	public synchronized void configure(String account, String userId, Executor executor) {
		this.userAccount = account;
		this.userId = userId;
		this.executor = executor;
		this.stopped = false;
	}

	public void setListener(AvatarListener listener) {
		listenerDelegate.setTarget(listener);
	}

	/** configure() under the name some screens use. */
	public void init(String account, String userId, Executor executor) {
		configure(account, userId, executor);
	}

	/** setListener() under the name some screens use. */
	public void setAvatarListener(AvatarListener listener) {
		setListener(listener);
	}
	
	/**
	 * Shrinking the limit empties the whole cache instead of trimming it: going from 20 to 10
	 * drops every entry.
	 */
	public void setMaxCacheSize(int size) {
		synchronized (cache) {
			if (size < maxCacheSize) {
				cache.clear();
			}
			maxCacheSize = size;
		}
	}
	
	public boolean removeFromCache(String account) {
		synchronized (cache) {
			return cache.remove(account) != null;
		}
	}
	
	private void processTasks() {
		while (!stopped) {
			AvatarTask task = null;
			String account = null;
			synchronized (pendingTasks) {
				// Takes the first task that is not cancelled and marks it as running. The finally
				// block removes it later.
				for (AvatarTask current : pendingTasks) {
					synchronized (current) {
						if (current.cancelled) {
							continue;
						}
						account = current.account;
						current.state = 1;
						task = current;
						break;
					}
				}
			}
			if (task == null) {
				// Running is cleared only while the list is seen empty under both locks. A task
				// added meanwhile is either picked up here, or its request finds running false and
				// starts a new loop.
				synchronized(this) {
					synchronized (pendingTasks) {
						if (pendingTasks.isEmpty()) {
							running = false;
							break;
						}
					}
				}
				continue;
			}
			BitmapResult bitmapResult = getCachedAvatar(account);
			Bitmap result = null;
			if (bitmapResult != null) {
				result = bitmapResult.bitmap; 
			}
			// This local cache is ImageCache, not the memory-cache field. A hit there is copied
			// into memory.
			ImageCache cache = ImageCache.getInstance();
			if (result == null) {
				int state = cache.isCached(account);
				if ( 1 == state){
					result = cache.getBitmap(account);
					if (result != null) {
						cacheBitmap(account, result);
					}
				}
			}
			File temp = null;
			FileOutputStream output = null;
			InputStream input2 = null;
			FrontendService service = null;
			boolean isIn = false;
			try {
				isIn = BusinessVoCenter.getInstance().isEmailInAccount(userAccount, account);
				if (result == null && (account.contains("@189.cn") || isIn)) {
					String avatarUrl = portraitUrls.get(account);
					// URLs are remembered per account, and only non-empty ones are stored, so a
					// failed lookup is retried on the next request.
					if ( avatarUrl == null || avatarUrl.length() == 0 ){
						if (isIn){
							avatarUrl = BusinessVoCenter.getInstance().getLogoUrl(userAccount, account);
							Log.d("business_test", "avatarAccount :" + account +"  business logo : " + avatarUrl);
						}else {
							// The platform service is built once from the user's access token and
							// kept for later tasks. It is published under this lock so stop can
							// abort it.
							if (platformService == null){
								service = ECloudServiceFactory.get().createSessionService();
								AccessTokenBean accessToken = ((MailAccount)AccountUtils.findAccount(K9.app, userAccount)).getAccessToken(userId);
								Session session = new Session(userAccount, accessToken.accessToken, ECloudConfig.msAppSecret, (int) accessToken.expiresIn);
								PlatformService newService = ECloudServiceFactory.get().createPlatformService(session);
								synchronized(this) {
									platformService = newService;
								}
							}
							UserExtList userExtList = platformService.batchGetHeadPortrait(new String[] { account });
							if (userExtList != null && !userExtList.userExtList.isEmpty()) {
								avatarUrl = userExtList.userExtList.get(0).headPortraitUrl;
							}
						}
						if (avatarUrl != null && avatarUrl.length() > 0) {
							portraitUrls.put(account, avatarUrl);
						}
					}
					
					// 读取该任务的取消状态（结果未使用）
					synchronized(task){
						boolean cancelled = task.cancelled;
					}
					
					if (avatarUrl != null && avatarUrl.length() != 0) {
						// save avatar file to local
						String avatarFileDir = AppStorage.getTemporaryDirectory().getAbsolutePath();
						String avatarFileName = System.currentTimeMillis() + ".temporary";
						temp = new File(avatarFileDir, avatarFileName);
						output = new FileOutputStream(temp);
						input2 = new URL(avatarUrl).openStream();
						byte[] buffer = new byte[2 * 1024];
						int readed = -1;
						while ((readed = input2.read(buffer)) != -1) {
							output.write(buffer, 0, readed);
						}
						output.close();
						ImageCache.getInstance().saveFile(account, temp);
						result = ImageCache.getInstance().getBitmap(account);
						// An image that cannot be decoded becomes an exception, so the listener
						// gets onAvatarFailed.
						if (result == null) {
							throw new IOException("Decode avatarAccount failed.");
						}
						cacheBitmap(account, result);
					} 
				}
				
				// When no URL was found, neither callback fires.
				if (result != null)
					listenerDelegate.onAvatarLoaded(account, result);
			} catch (Exception ex) {
				ex.printStackTrace();
				if (!(ex instanceof CancellationException)) {
					listenerDelegate.onAvatarFailed(account, ex);
				}
			} finally {
				if (service != null) {
					ECloudServiceFactory.get().releaseSessionService(service);
				}
				synchronized (pendingTasks) {
					synchronized (task) {
						// The task is removed whether it succeeded or failed, so a later request
						// for the same account queues it afresh.
						task.state = result == null ? 0 : 2;
					}
					pendingTasks.remove(task);
				}
				IOUtils.closeQuietly(input2);
				IOUtils.closeQuietly(output);
				if (temp != null && temp.exists()) {
					temp.delete();
				}
			}
		}
		// Does the cleanup that stop skipped because running was still true.
		if (stopped) {
			synchronized (cache) {
				cache.clear();
			}
			listenerDelegate.onFinished();
			synchronized (this) {
				if (platformService != null) {
					platformService.abortService();
					ECloudServiceFactory.get().releasePlatformService(platformService);
					platformService = null;
				}
				running = false;
			}
		}
	}

	/**
	 * Returns false when stopped or when the account is empty. A repeat request clears the task's
	 * cancelled flag and resets it to pending unless it is already running.
	 */
	public boolean requestAvatar(String account) {
		if (stopped) return false;
		if (TextUtils.isEmpty(account))
			return false;
		
		AvatarTask task = null;
		boolean isRunning = false;
		synchronized (pendingTasks) {
			for (AvatarTask existTask : pendingTasks) {
				if (existTask.account.equals(account)) {
					task = existTask;
					isRunning = true;
					break;
				}
			}
			if (!isRunning) {
				task = new AvatarTask();
				task.account = account;
				pendingTasks.add(task);
			}
			synchronized (task) {
				task.cancelled = false;
				if (1 != task.state) {
					task.state = 0;
				}
			}
		}
		if (!isRunning) {
			synchronized(this) {
				if (!running && !stopped) {
					running = true;
					executor.execute(new Runnable(){
						@Override
						public void run() {
							processTasks();
						}
					});
				}
			}
		}
		return true;
	}
	
	private void cacheBitmap(String account, Bitmap bitmap) {
		synchronized (cache) {
			if (evictEntry()) {
				CacheEntry entry = new CacheEntry();
				entry.bitmapRef = new SoftReference<Bitmap>(bitmap);
				entry.lastAccess = System.currentTimeMillis();
				cache.put(account, entry);
			}
		}
	}
	
	/**
	 * Returns at once if already stopped. When no loop is running, stop clears the cache and fires
	 * onFinished itself; otherwise the loop does this as it exits.
	 */
	public void stop() {
		synchronized(this) {
			if (stopped) return;
			stopped = true;
			if (platformService != null) {
				platformService.abortService();
				ECloudServiceFactory.get().releasePlatformService(platformService);
				platformService = null;
			}
		}
		if (!running) {
			synchronized (cache) {
				cache.clear();
			}
			listenerDelegate.onFinished();
		}
		synchronized (pendingTasks) {
			for (AvatarTask task : pendingTasks) {
				synchronized (task) {
					task.cancelled = true;
				}
			}
			pendingTasks.clear();
		}
	}
}
