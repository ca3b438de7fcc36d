/*
 * Holds a server reply: a numeric result, where 0 marks success, plus status, message, extension
 * and mdn strings.
 */
package com.cyrovio.mailapp.integratedapi.data;

//返回结果信息
public class ResultResponse {
	public static final int RESULT_SUCCESS = 0;

	public int result;

	public String status;

	public String msg;

	public String extension;

	public String mdn;
}
