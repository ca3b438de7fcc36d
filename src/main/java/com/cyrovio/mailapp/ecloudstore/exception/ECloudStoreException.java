/*
 * IOException subtype that carries an integer error code, set by both constructors and read back
 * through getErrorCode.
 */
package com.cyrovio.mailapp.ecloudstore.exception;

public class ECloudStoreException extends java.io.IOException{
	private int mErrCode =-1;
	
	public ECloudStoreException(int err) {
		mErrCode = err;
	}
	public ECloudStoreException(int err, String detailMessage) {
		super(detailMessage);
		mErrCode = err;
	}
	
	public int getErrorCode(){
		return mErrCode;
	}
}
