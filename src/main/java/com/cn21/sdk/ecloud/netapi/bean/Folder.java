package com.cn21.sdk.ecloud.netapi.bean;

/**
 * A folder in the cloud disk.
 */
public class Folder {
	public long id;
	public String name;
}
