/*
 * Builds a folder listing from a streamed answer: onStart creates the result and its FileList, and
 * a fresh Folder or File for each entry, while onEnd routes child elements to whichever entry is
 * open and appends that entry when it closes. The open Folder and File are kept between calls, so
 * entries must not nest.
 */
package com.cn21.sdk.ecloud.netapi.analysis;

import com.cn21.sdk.ecloud.netapi.bean.File;
import com.cn21.sdk.ecloud.netapi.bean.FileList;
import com.cn21.sdk.ecloud.netapi.bean.Folder;
import com.cn21.sdk.ecloud.netapi.bean.ListFiles;

/**
 * Reads &lt;listFiles&gt;&lt;fileList&gt;&lt;count/&gt; &lt;folder&gt;..&lt;/folder&gt;*
 * &lt;file&gt;..&lt;/file&gt;* &lt;/fileList&gt;&lt;/listFiles&gt;.
 */
public class ListFilesAnalysis extends Analysis {
	public ListFiles _listFiles;
	private Folder mFolder;
	private File mFile;

	@Override
	protected void onStart(String name) {
		super.onStart(name);
		if (name.equals("listFiles")) {
			_listFiles = new ListFiles();
		} else if (name.equals("fileList")) {
			// A fileList without an enclosing listFiles still gets a result object.
			if (_listFiles == null) {
				_listFiles = new ListFiles();
			}
			_listFiles.fileList = new FileList();
		} else if (name.equals("folder")) {
			mFolder = new Folder();
		} else if (name.equals("file")) {
			mFile = new File();
		}
	}

	@Override
	protected void onEnd(String name, String text) {
		// Nothing is read before a fileList opens, so a count outside it is dropped.
		if (_listFiles == null || _listFiles.fileList == null) {
			return;
		}
		FileList list = _listFiles.fileList;
		if (name.equals("folder") && mFolder != null) {
			list.folderList.add(mFolder);
			mFolder = null;
		} else if (name.equals("file") && mFile != null) {
			list.fileList.add(mFile);
			mFile = null;
		} else if (mFolder != null) {
			FolderAnalysis.fill(mFolder, name, text);
		} else if (mFile != null) {
			FileAnalysis.fill(mFile, name, text);
		} else if (name.equals("count")) {
			list.count = toInt(text);
		}
	}
}
