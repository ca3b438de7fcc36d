/*
 * Records the outcome of a share: a result code, where 0 is success, 1 is user cancel and negative
 * values are failures, along with client and scene strings.
 */
package com.cyrovio.mailapp.jsapi;

public class ShareResult {
	public static final int SHARE_SUCCESS = 0;          //分享成功
	public static final int SHARE_CACEL = 1;           //用户取消分享
	public static final int SHARE_REFUSE = -2;          //用户拒绝
	public static final int SHARE_UNKNOWN_ERROR = -1;  //未知错误
	public static final int SHARE_UNSTALL = -3;         //客户端未安装
	public static final int SHARE_VERSION_LOW = -4;     //客户端版本不支持

	private int errcode;
	private String scence;
	private String client;

	/**
	 * The constructor takes client before scene, unlike the field order.
	 */
	public ShareResult(int errcode, String client, String scence){
		this.errcode = errcode;
		this.client = client;
		this.scence = scence;
	}

}
