package com.cyrovio.mailapp.mailapi.data;

/**
 * Cloud disk sign-on for an account: code 0 carries a one-time sign-on url.
 */
public class AccountEcloudLoginInfo {
    public int code;
    public String message;
    public String eCloundSignOnUrl;

    public String geteCloundSignOnUrl() {
        return eCloundSignOnUrl;
    }
}
