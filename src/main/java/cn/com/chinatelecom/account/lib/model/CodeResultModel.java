package cn.com.chinatelecom.account.lib.model;

/** An access code of the carrier network for one-step sign-in. */
public class CodeResultModel {
    public String acode;
    /** Seconds the code stays valid. */
    public long mExpiredTime;
    /** The mobile number, partly hidden. */
    public String number;
    public String operatorType;
}
