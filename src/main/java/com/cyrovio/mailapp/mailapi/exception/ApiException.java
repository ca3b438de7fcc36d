package com.cyrovio.mailapp.mailapi.exception;

/**
 * The older agents' (MailAPIAbstractAgent's) name for a failed MailAPI call; same codes as
 * MailApiException.
 */
public class ApiException extends MailApiException {

    public ApiException(int errCode) {
        super(errCode);
    }

    public ApiException(int errCode, String errMsg) {
        super(errCode, errMsg);
    }
}
