package cn.com.chinatelecom.account.lib.model;

/** The carrier network's answer to the number pre-fetch. */
public class PreGetMobileResModel {
    public int result;
    public String msg;
    public String accessCode;
}
