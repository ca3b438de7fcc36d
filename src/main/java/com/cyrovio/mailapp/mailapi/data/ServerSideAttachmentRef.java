package com.cyrovio.mailapp.mailapi.data;

public final class ServerSideAttachmentRef {

	/**
	 * In MailParams, an internal ref with both uri and contentId has its uri in the content
	 * rewritten to "cid:" plus contentId.
	 */
	public static final String TYPE_INTERNAL = "internal";
	
	public static final String TYPE_UPLOAD = "upload";

	/**
	 * 当前附件的id
	 */
	public String id;

	/**
	 * 附带的邮件的Body部分的Part之Content-ID
	 */
	public String contentId;

	/**
	 * 当前附件的类型，例如：
	 * <ul>
	 * <li>internal : 内联附件，在服务器以附件形式存在，实际为内容的一部分</li>
	 * <li>upload : 来自本地上传的附件</li>
	 * </ul>
	 */
	public String type;

	/**
	 * 当前附件存放的网络路径
	 */
	public String uri;

	/**
	 * Content-Type
	 */
	public String contentType;
	
	/**
	 * 原始文件名
	 */
	public String fileName;
	
	/**
	 * 文件大小
	 */
	public long size;

}
