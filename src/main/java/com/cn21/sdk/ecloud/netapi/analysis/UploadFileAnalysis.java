/*
 * Fills one upload descriptor from the children of an uploadFile element, which is created when
 * that element opens; elements ending outside it are ignored.
 */
package com.cn21.sdk.ecloud.netapi.analysis;

import com.cn21.sdk.ecloud.netapi.bean.UploadFile;

/**
 * Reads &lt;uploadFile&gt;&lt;uploadFileId/&gt;&lt;fileUploadUrl/&gt;&lt;fileCommitUrl/&gt;
 * &lt;size/&gt;&lt;fileDataExists/&gt;&lt;/uploadFile&gt;.
 */
public class UploadFileAnalysis extends Analysis {
	public UploadFile _uploadFile;

	@Override
	protected void onStart(String name) {
		super.onStart(name);
		if (name.equals("uploadFile")) {
			// A second uploadFile element replaces the first result.
			_uploadFile = new UploadFile();
		}
	}

	@Override
	protected void onEnd(String name, String text) {
		if (_uploadFile == null) {
			return;
		}
		if (name.equals("uploadFileId")) {
			_uploadFile.uploadFileId = toLong(text);
		} else if (name.equals("fileUploadUrl")) {
			_uploadFile.fileUploadUrl = text;
		} else if (name.equals("fileCommitUrl")) {
			_uploadFile.fileCommitUrl = text;
		} else if (name.equals("size")) {
			_uploadFile.size = toLong(text);
		} else if (name.equals("fileDataExists")) {
			// Accepts "1" or "true" in any case; anything else, null included, gives false.
			_uploadFile.fileDataExists = "1".equals(text) || "true".equalsIgnoreCase(text);
		}
	}
}
