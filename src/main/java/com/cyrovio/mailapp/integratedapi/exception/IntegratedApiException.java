/*
 * An IOException that carries a numeric error code next to its message. Positive constants mark
 * client-side problems with the server reply, such as unparsable JSON or an empty body, and
 * negative ones mark account and token errors.
 */
package com.cyrovio.mailapp.integratedapi.exception;

import java.io.IOException;

public class IntegratedApiException extends IOException {
    
    private int mErrCode;

    public int getErrorCode() {
        return mErrCode;
    }

    @Override
    public String getMessage() {
    	// Returns the message unchanged, either the given text or the generated "err:" text.
    	return super.getMessage();
    }

    public IntegratedApiException(int errCode) {
 		// With no message, one is built from the code, e.g. errCode 201 gives "IntegratePlatform
 		// API err:201".
 		super("IntegratePlatform API err:" + errCode);
 		mErrCode = errCode;
    }

    public IntegratedApiException(int errCode, String errMsg) {
 		super(errMsg);
 		mErrCode = errCode;
    }
    public static final int ERRCODE_SERVER_RETURN_JSON_TRANS			= 200; //服务器返回数据ＪＳＯＮ解析异常
    public static final int ERRCODE_SERVER_RETURN_EMPTY					= 201; //服务器返回空字符串
    public static final int ERRCODE_SERVER_RETURN_ERROR_MESSAGE         = 202; //客户端，服务器返回的结果标识为错误信息
    
    public static final int ERROR_INVALID_PASSWORD 						= -17;//密码错
    public static final int ERROR_ACCOUNT_DISABLE 						= -19;//被冻结
    public static final int ERROR_EMPTY_ACCESSTOKEN 						= -46;//accessToken为空
}
