/*
 * Holds an int error code and a message string.
 */
package com.cyrovio.mailapp.mailapi.data;

public class ErrorResponse {
	public int errorCode;
	public String message;
}
