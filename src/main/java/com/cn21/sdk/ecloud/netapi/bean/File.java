package com.cn21.sdk.ecloud.netapi.bean;

/**
 * A file in the cloud disk. size is in bytes, md5 in hex, createDate as the server wrote it.
 */
public class File {
	public long id;
	public String name;
	public long size;
	public String md5;
	public String createDate;
}
