package com.cyrovio.mailapp.mailapi.exception;

import java.io.IOException;

/**
 * A failed MailAPI call. Subclasses IOException, so catch blocks for IOException also catch it.
 * Client-side codes are negative: -3 the server answered an error, -4 the answer could not be
 * parsed, -5 the answer was empty. Positive codes (10, 19) are the server's own.
 */
public class MailApiException extends IOException {

    private int mErrCode;

    public MailApiException(int errCode) {
        super("MailApi err:" + errCode);
        mErrCode = errCode;
    }

    public MailApiException(int errCode, String errMsg) {
        super(errMsg);
        mErrCode = errCode;
    }

    public int getErrorCode() {
        return mErrCode;
    }
}
