/*
 * Checked exception carrying an integer error code, whose message comes from an explicit text, a
 * fixed text for known codes, or the wrapped cause.
 */
package app.calendar.error;

import android.text.TextUtils;

public class ApiException extends Exception {
	private int errorCode;
	private String message;
	public ApiException(int code, Throwable e) {
		super(e);
		this.errorCode = code;
	}
	public int getErrorCode() {
		return errorCode;
	}
	/**
	 * An explicit message wins. Otherwise, codes -101 to -104, -108 and -200 map to fixed texts,
	 * and any other code falls back to the default message, which for the cause constructor comes
	 * from the cause.
	 */
	public String getMessage() {
		if(!TextUtils.isEmpty(message)) return message;
		switch (errorCode) {
		case -101:
			return "json trans err!";
		case -102:
			return "server return null!";
		case -103:
			return "server can not resolve the request!";
		case -104:
			return "server return some wrong tips!";
		case -108:
			return "no calendar account err!";
		case -200:
			return "no token err!";
		}
		return super.getMessage();
	}
	public ApiException(int code) {
		this.errorCode = code;
	}
	public ApiException(int code, String message) {
		this.errorCode = code;
		this.message = message;
	}
	

}
