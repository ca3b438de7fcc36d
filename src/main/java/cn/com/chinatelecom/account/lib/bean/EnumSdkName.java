package cn.com.chinatelecom.account.lib.bean;

/** Which SDK the running code belongs to. */
public enum EnumSdkName {
    ACCOUNT
}
