/*
 * Ordered list of user extras, filled by BatchUserPortraitAnalysis in document order.
 */
package com.cn21.sdk.ecloud.netapi.bean;

import java.util.ArrayList;
import java.util.List;

public class UserExtList {
	public List<UserExt> userExtList = new ArrayList<UserExt>();
}
