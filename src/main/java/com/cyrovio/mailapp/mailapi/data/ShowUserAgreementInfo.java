/*
 * Holds a code, a description, client type and version strings, and an int result.
 */
package com.cyrovio.mailapp.mailapi.data;

public class ShowUserAgreementInfo {

    public int code;
    public String desc;

    public String clientType;
    public String clientVersion;
    public int result;
}
