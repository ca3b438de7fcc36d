/*
 * Holds only an integer code and a description string.
 */
package com.cyrovio.mailapp.mailapi.data;

public class ResendBlockedMailInfo {
    public int code;
    public String desc;
}
