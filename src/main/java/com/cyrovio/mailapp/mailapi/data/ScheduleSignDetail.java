/*
 * Holds a code and a message, next to a SUCCESS_CODE constant of 0.
 */
package com.cyrovio.mailapp.mailapi.data;

public class ScheduleSignDetail {
    public static final int SUCCESS_CODE = 0;
    public int code;
    public String message;
}
