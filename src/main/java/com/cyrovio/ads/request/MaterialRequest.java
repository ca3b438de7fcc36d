/*
 * Fetches a single ad material file into a disk cache and reports the file's absolute path.
 * configure must set the URL before run. loadMaterial names the cache file from a hash of the URL
 * and returns an existing file without using the network; otherwise it downloads to a ".tmp"
 * sibling and renames it into place. Results go out through deliver as a Bundle.
 */
package com.cyrovio.ads.request;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;

import com.cyrovio.ads.log.LogUtil;
import com.cyrovio.ads.util.DeviceUtil;
import com.cyrovio.ads.util.HashUtil;

import java.io.File;

public class MaterialRequest extends BaseRequest {
	private int status = 6;
	private String materialUrl;

	public MaterialRequest(Context context, Handler handler) {
		super(context, handler);
	}

	/**
	 * The "bitmap" key carries a file path, not image data.
	 */
	private void notifySuccess(String file) {
		Bundle bundle = new Bundle();
		bundle.putInt("status", 1);
		bundle.putString("bitmap", file);
		deliver(bundle);
	}

	private void notifyFailure(int errorCode, String description) {
		Bundle bundle = new Bundle();
		bundle.putInt("status", errorCode);
		bundle.putString("description", description);
		deliver(bundle);
	}

	/**
	 * Returns this so calls can be chained. If it is not called before run, materialUrl stays null
	 * and run reports "广告数据为空".
	 */
	public MaterialRequest configure(int status, String materialUrl) {
		this.status = status;
		this.materialUrl = materialUrl;
		return this;
	}

	@Override
	protected int getRequestType() {
		return 13;
	}

	@Override
	public void run() {
		if (!TextUtils.isEmpty(materialUrl)) {
			loadMaterial(materialUrl);
		} else {
			notifyFailure(-1, "广告数据为空");
		}
	}

	private void loadMaterial(final String url) {
		if (!TextUtils.isEmpty(url)) {
			LogUtil.log("翼达广告素材地址：" + url);
			String fileName;
			// The same URL always maps to the same file name, which is why the exists() check
			// below works as a cache hit. URLs ending in ".gif" get a different suffix.
			if (url.endsWith(".gif")) {
				fileName = HashUtil.hash(url) + ".gs";
			} else {
				fileName = HashUtil.hash(url) + ".ots";
			}
			File path = DeviceUtil.getDiskCacheDir(context, "21CN_ADS");

			if (path == null) {
				LogUtil.log("翼达广告素材保存路径获取失败，翼达广告素材地址：" + url);
				notifyFailure(-1, "翼达广告素材保存路径获取失败");
				return;
			}
			File file = new File(path, fileName);

			LogUtil.log("翼达广告素材路径为：" + file.getPath());
			if (file.exists())
			{
				LogUtil.log("翼达广告素材已存在，直接显示");
				// 存在直接显示
				notifySuccess(file.getAbsolutePath());
			} else {
				LogUtil.log("翼达广告素材不存在，联网下载");
				boolean isConnect = DeviceUtil.isNetworkConnected(context);
				if (!isConnect) {
					LogUtil.log("翼达广告素材不存在，联网下载--网络不通，不执行下载操作");
					// -2 separates the no-network case from the -1 used for every other failure.
					notifyFailure(-2, "网络异常");
					return;
				}

				LogUtil.log("翼达广告素材不存在，联网下载开始");
				// Downloading into a temporary name means the final file only appears after a
				// completed download, so the exists() check never finds a partial file.
				File tmpFile = new File(path, fileName + ".tmp");

				boolean succ = HttpClient2.download(url, tmpFile);
				if (succ) {
					LogUtil.log("翼达广告素材不存在，联网下载结束，直接返回素材显示广告");
					tmpFile.renameTo(file);
					if (url.endsWith(".gif")) {
						LogUtil.log("翼达广告传输的图为gif格式");
					}
					notifySuccess(file.getAbsolutePath());
				} else {
					notifyFailure(-1, "加载广告图片失败");
				}
			}
		} else {
			notifyFailure(-1, "翼达广告请求素材地址为空");
		}
	}
}
