/*
 * Signals a failed push API call as an IOException that also carries an integer error code, read
 * back through getErrorCode.
 */
package com.cyrovio.mailapp.push.exception;

import java.io.IOException;

public class PushBindException extends IOException {
	/**
	 * 服务器返回异常的错误码
	 * */
	public static final int ERRCODE_SERVER_RETURN_EMPTY = 201;
	public static final int ERRCODE_SERVER_RETURN_ERROR_MESSAGE = 202;
	public static final int ERRCODE_SERVER_RETURN_JSON_TRANS = 200;
	
	public static final int RESPONSE_CODE_SUCCESS = 0;
	
	int mErrCode;
	/**
	 * Builds the message from the code alone, so code 202 gives the message "PushMessage API
	 * err:202".
	 */
	public PushBindException(int what) {
		super("PushMessage API err:"+what);
		mErrCode = what;
	}
	
	public int getErrorCode(){
		return mErrCode;
	}
	
	@Override
	public String getMessage(){
		return super.getMessage();
	}
	
	public PushBindException(int code,String errorMsg){
		super(errorMsg);
		mErrCode = code;
	}
}
