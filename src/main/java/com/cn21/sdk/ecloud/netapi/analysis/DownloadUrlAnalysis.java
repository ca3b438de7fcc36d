/*
 * Keeps the text of the last fileDownloadUrl element read; stays null when the answer has none.
 */
package com.cn21.sdk.ecloud.netapi.analysis;

/**
 * Reads &lt;fileDownloadUrl&gt;address&lt;/fileDownloadUrl&gt;.
 */
public class DownloadUrlAnalysis extends Analysis {
	public String _downloadUrl;

	@Override
	protected void onEnd(String name, String text) {
		if (name.equals("fileDownloadUrl")) {
			_downloadUrl = text;
		}
	}
}
