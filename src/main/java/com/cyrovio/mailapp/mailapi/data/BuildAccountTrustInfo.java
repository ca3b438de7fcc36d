/*
 * Holds a result code, a description and a string-to-string map of failure details.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.Map;

public class BuildAccountTrustInfo {
    public int code;
    public String desc;
    public Map<String, String> failedInfo;
}
