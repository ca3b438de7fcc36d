/*
 * Holds an int code, a description string and a scheduleStatus string, nothing else.
 */
package com.cyrovio.mailapp.mailapi.data;

public class QueryScheduleSwitchInfo {
    public int code;
    public String desc;
    public String scheduleStatus;
}
