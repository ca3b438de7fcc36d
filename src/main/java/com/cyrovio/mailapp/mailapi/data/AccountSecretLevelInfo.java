/*
 * Holds a result code, a description and two int values: a secret level and isPushWindow.
 */
package com.cyrovio.mailapp.mailapi.data;

public class AccountSecretLevelInfo {
    public int code;
    public String desc;
    public int accountSecretLevel;
    public int  isPushWindow;
}
