/*
 * Reads one file description into a File: the file start element creates it, and fill copies each
 * known child into it, turning id and size into numbers.
 */
package com.cn21.sdk.ecloud.netapi.analysis;

import com.cn21.sdk.ecloud.netapi.bean.File;

/**
 * Reads &lt;file&gt;&lt;id/&gt;&lt;name/&gt;&lt;size/&gt;&lt;md5/&gt;&lt;createDate/&gt;&lt;/file&gt;.
 */
public class FileAnalysis extends Analysis {
	public File _file;

	@Override
	protected void onStart(String name) {
		super.onStart(name);
		if (name.equals("file")) {
			_file = new File();
		}
	}

	@Override
	protected void onEnd(String name, String text) {
		// Children ending before a file element opens are ignored.
		if (_file != null) {
			fill(_file, name, text);
		}
	}

	/**
	 * Also used by ListFilesAnalysis for each file of a listing; names it does not know are
	 * skipped.
	 */
	static void fill(File file, String name, String text) {
		if (name.equals("id")) {
			file.id = toLong(text);
		} else if (name.equals("name")) {
			file.name = text;
		} else if (name.equals("size")) {
			file.size = toLong(text);
		} else if (name.equals("md5")) {
			file.md5 = text;
		} else if (name.equals("createDate")) {
			file.createDate = text;
		}
	}
}
