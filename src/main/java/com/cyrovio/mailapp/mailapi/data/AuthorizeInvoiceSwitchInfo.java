/*
 * Holds a result code, a description and a boolean authorize switch.
 */
package com.cyrovio.mailapp.mailapi.data;

public class AuthorizeInvoiceSwitchInfo {
    public int code;
    public String desc;
    public boolean authorize;
}
