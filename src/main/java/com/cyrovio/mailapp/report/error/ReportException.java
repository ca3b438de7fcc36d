/*
 * Checked I/O exception that carries an integer code, meant to hold one of the four REPORT_ERR
 * constants; the code can be read only from inside this package.
 */
package com.cyrovio.mailapp.report.error;

import java.io.IOException;

public class ReportException extends IOException {
	public static final int REPORT_ERR_UNKNOWN = 0;
	public static final int REPORT_ERR_SERVER_RESPONSE = 1;
	public static final int REPORT_ERR_TIMEOUT = 2;
	public static final int REPORT_ERR_NETWORK = 3;
	
    private int mErrorCode;
    
    public ReportException(int errorCode) {
        super();
        mErrorCode = errorCode;
    }
    
    public ReportException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }
    
    int getErrorCode() {
    	return mErrorCode;
    }
}
