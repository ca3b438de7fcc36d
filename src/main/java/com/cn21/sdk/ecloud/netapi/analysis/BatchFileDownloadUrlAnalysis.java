/*
 * Collects download addresses keyed by file id from a batch answer, pairing each fileDownloadUrl
 * with the fileId read just before it.
 */
package com.cn21.sdk.ecloud.netapi.analysis;

import com.cn21.sdk.ecloud.netapi.bean.FileDownloadUrlList;

/**
 * Reads &lt;fileDownloadUrlList&gt;&lt;item&gt;&lt;fileId/&gt;&lt;fileDownloadUrl/&gt;&lt;/item&gt;*
 * &lt;/fileDownloadUrlList&gt;.
 */
public class BatchFileDownloadUrlAnalysis extends Analysis {
	public FileDownloadUrlList _downloadUrlList = new FileDownloadUrlList();
	private long mFileId;

	@Override
	protected void onEnd(String name, String text) {
		if (name.equals("fileId")) {
			mFileId = toLong(text);
		} else if (name.equals("fileDownloadUrl")) {
			// Relies on fileId ending before its address; an address with no id before it is
			// stored under 0, and a repeated id replaces the earlier address.
			_downloadUrlList.urls.put(Long.valueOf(mFileId), text);
		}
	}
}
