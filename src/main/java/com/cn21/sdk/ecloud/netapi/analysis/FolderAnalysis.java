/*
 * Reads one folder's id and name into a Folder created when the folder element opens; elements
 * ending before that are ignored.
 */
package com.cn21.sdk.ecloud.netapi.analysis;

import com.cn21.sdk.ecloud.netapi.bean.Folder;

/**
 * Reads &lt;folder&gt;&lt;id/&gt;&lt;name/&gt;&lt;/folder&gt;.
 */
public class FolderAnalysis extends Analysis {
	public Folder _folder;

	@Override
	protected void onStart(String name) {
		super.onStart(name);
		if (name.equals("folder")) {
			_folder = new Folder();
		}
	}

	@Override
	protected void onEnd(String name, String text) {
		if (_folder != null) {
			fill(_folder, name, text);
		}
	}

	/**
	 * Also used by ListFilesAnalysis for each folder of a listing; other names are skipped.
	 */
	static void fill(Folder folder, String name, String text) {
		if (name.equals("id")) {
			folder.id = toLong(text);
		} else if (name.equals("name")) {
			folder.name = text;
		}
	}
}
