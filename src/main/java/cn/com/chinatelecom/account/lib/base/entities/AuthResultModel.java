package cn.com.chinatelecom.account.lib.base.entities;

/**
 * Result of a sign-in or fingerprint flow as the SDK hands it to its caller: result 0 (or 8 for a
 * fingerprint success) with the account's token, otherwise a code and its message.
 */
public class AuthResultModel {
    public int result;
    public String msg;
    public String accessToken;
    public String openId;
    /** Seconds the access token stays valid. */
    public long atExpiresIn;
    /** Server time of the sign-in, in milliseconds. */
    public long timeStamp;
    /** How the user signed in, as the server names it. */
    public String loginMode;
}
