/*
 * Parsed reply of requestScheHelper: result 0 with a non-null scheHelper is success.
 */
package com.cn21.calendar.api.agent;

import com.cn21.calendar.api.data.ScheHelper;

public class ScheHelperResponse {
	public int result;
	public String msg;
	public ScheHelper scheHelper;
}
