package com.cn21.sdk.ecloud.netapi.bean;

/**
 * Answer of the folder listing.
 */
public class ListFiles {
	public FileList fileList;
}
