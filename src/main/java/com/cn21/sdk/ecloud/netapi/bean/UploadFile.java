package com.cn21.sdk.ecloud.netapi.bean;

/**
 * An upload opened on the server: where to send the data and where to commit it. size is what the
 * server holds already; fileDataExists is true when it has the content and only a commit is needed.
 */
public class UploadFile {
	public long uploadFileId;
	public String fileUploadUrl;
	public String fileCommitUrl;
	public long size;
	public boolean fileDataExists;
}
