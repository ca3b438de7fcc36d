/*
 * Runs one background thread that, while any attachment task is registered, wakes once a second to
 * refresh each task's fetch progress from the message controller and posts a ProgressEvent on the
 * SDK event bus. addTask stores an AttachmentInfo under an id and starts the thread if the running
 * flag is off. The thread clears the flag and ends once the map is empty or it is interrupted.
 * Callers keep the same AttachmentInfo objects and read the state, progress and error fields this
 * class writes.
 */
package com.cyrovio.mailapp.activity;

import android.text.TextUtils;
import android.util.Log;

import com.cn21.android.k9ext.fetch.PartFetchProgress;
import com.cn21.app.SdkProvider;
import com.cyrovio.mailapp.view.SingleMessageView;
import com.fsck.k9.K9;
import com.fsck.k9.controller.MessageController;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class ProgressUpdater implements Runnable{
	
	private static volatile ProgressUpdater instance;
	
	private MessageController fetcher;
	
	private ProgressUpdater() {
	}
	
	public static synchronized ProgressUpdater getInstance() {
		if (instance == null) {
			instance = new ProgressUpdater();
		}
		return instance;
	}
	
	private boolean running = false;
	
	/**
	 * Tasks keyed by the id given to addTask. Besides being concurrent, the map is also locked as
	 * a monitor, so a put in addTask cannot land in the middle of a pass in run.
	 */
	private ConcurrentHashMap<String,SingleMessageView.AttachmentInfo> tasks = new ConcurrentHashMap<String, SingleMessageView.AttachmentInfo>();
	
	private Thread thread;

	@Override
	public void run() {
		// Each pass holds the tasks lock while walking every entry, then releases it before
		// posting the event and sleeping 1000 ms.
		while (true) {
			try {
				synchronized (tasks) {
					// An empty map ends the thread and clears running, so the next addTask starts
					// a fresh thread.
					if (tasks.isEmpty()) {
						log("no need update quiet!");
						running = false;
						return;
					}
					Iterator<Map.Entry<String,SingleMessageView.AttachmentInfo>> itr = tasks.entrySet().iterator(); 
					while (itr.hasNext()) {
						Map.Entry<String,SingleMessageView.AttachmentInfo> entry = itr.next();
						SingleMessageView.AttachmentInfo info = entry.getValue();
						// Finished or cancelled entries are reset and dropped. Removal uses
						// info.attachmentKey, so that must equal the id given to addTask.
						if (info.state == 0 || info.isCancelled()) {//任务完成/取消
							info.state = 0;
							tasks.remove(info.attachmentKey);
							continue;
						} 
						// Entries already loaded or failed are not polled again. State 3 moves to
						// 4 on a failed download, an upload error, or progress of at least 100.
						// Other states drop to 0, so the next pass removes them. For example,
						// state 3 with loaded true and progress 50 matches none of these and stays
						// as it is.
						if (info.loaded || info.downloadError) {
							log(
									"operationType:"
											+ info.state
											+ ",loaded:"
											+ info.loaded
											+ ",downloadErr:"
											+ info.downloadError
											+ ",uploadErr:"
											+ info.uploadError
											+ ",intPro:"
											+ info.progress);
							if (info.state == 3) {
								if ((!info.loaded && info.downloadError) || info.uploadError || info.progress >= 100) {
									info.state = 4;
								}
							} else {
								if (info.loaded || info.downloadError) {
									info.state = 0;
								}
							}
							continue;
						}
						// Writes to the info's fields happen under its own monitor, so a reader
						// locking the same object sees a whole update.
						synchronized (info) {
							updateProgress(info);
						}
					}
				}
				log("event bus update progress!");
				// One event per pass, sent after the lock is released, whatever changed.
				SdkProvider.get().post(new ProgressEvent());
				Thread.sleep(1000);
			} catch (InterruptedException e) {
				// An interrupt during sleep ends the thread the same way an empty map does.
				running = false;
				return;
			} 
		}
	}
	
	private void log(String msg) {
		if(K9.DEBUG)
			Log.e("abc run",msg);
	}
	
	/**
	 * Returns null for a null or empty id, or when no task has that id.
	 */
	public SingleMessageView.AttachmentInfo getTask(String id) {
		if (TextUtils.isEmpty(id)) return null;
		if (tasks == null) return null;
		synchronized (tasks) {
			return tasks.get(id);
		}
	}
	
	/**
	 * A second add with the same id replaces the earlier info.
	 */
	public void addTask(String id, SingleMessageView.AttachmentInfo info) {
		log("addRunningTask");
		if (tasks == null) {
			tasks = new ConcurrentHashMap<String, SingleMessageView.AttachmentInfo>();
		}
		synchronized (tasks) {
			tasks.put(id, info);
		}
		ensureRunning();
	}
	
	private void ensureRunning() {
		log("checkRunning");
		// A new thread is started only while the flag is false, and the flag is set after start().
		if (!running) {
			thread = new Thread(this);
			thread.start();
			running = true;
		}
	}
	
	/**
	 * Maps the controller's PartFetchProgress onto the info. The controller is obtained on first
	 * use and reused after that.
	 */
	private void updateProgress(final SingleMessageView.AttachmentInfo ainfo) {

		String uid = ainfo.uid ;
		String partId = ainfo.partKey;
		if(fetcher==null) fetcher = MessageController.getInstance(K9.app);
		PartFetchProgress progress = fetcher.getPartFetchProgress(
				ainfo.account, ainfo.folderName, uid, partId);
		if (progress != null) {
			ainfo.fetchProgress = progress;
			if (progress.isFetching()
					|| progress.isQueued()) {
				long loadedSize = progress.loadedSize;
				long attSize = progress.totalSize;
				// Percent is loadedSize*100/totalSize, left at 0 when the total is unknown. For
				// example, 300 of 1200 gives 25, and state 3 halves it to 12 through integer
				// division, so state 3 fills only the first half of the bar.
				int ptmp = 0;
				if (attSize > 0) {
					ptmp = (int) (loadedSize * 100 / attSize);
				}
				ainfo.progress = ptmp;
				if (ainfo.state == 3) {
					ainfo.progress = ainfo.progress / 2;
				}
			} else if (progress.totalSize <= progress.loadedSize) {
				ainfo.loaded = true;
				if (ainfo.state == 3) {
					ainfo.progress = 50;
				} else {
					ainfo.progress = 100;
				}
			} else if (progress.isFinished()) {
				/**是否下载够毕，暂且判断是否获取的大小是否完整 把下载失败和下载完成分开处理 以方便更加细粒度的操作*/
				if (progress.loadedSize < progress.totalSize) {
					ainfo.downloadError = true;
				} else {
					ainfo.loaded = true;
				}
				if (ainfo.state != 3) {
					// 如果不是打开操作，直接把状态置0
					ainfo.state = 0;
				} else if (ainfo.state == 3 && ainfo.loaded) {
					// 如果附件下载完成 && 打开操作
					ainfo.progress = 50;
				}
				if (progress.loadedSize < progress.totalSize) {
					ainfo.downloadError = true;
				} else {
					ainfo.loaded = true;
				}
				log("PartFetchProgress mFetchState:"
						+ progress.fetchState);
				log("PartFetchProgress mRequestState:" + progress.requestState);
			}
		} else {
			// No progress record at all is treated as a download error, so the next pass in run
			// resets and removes the task.
			ainfo.downloadError = true;
			log("get null PartFetchProgress");
		}
	
	}
	/**
	 * Empty marker posted to the event bus after every polling pass.
	 */
	public static class ProgressEvent {
		
	}
}
