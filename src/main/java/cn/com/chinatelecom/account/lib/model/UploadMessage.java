package cn.com.chinatelecom.account.lib.model;

/** What the number pre-fetch went through, for the sign-in log. */
public class UploadMessage {
    public String isSwitch = "";
    public String codeResult = "";
    public String codeMsg = "";
    public String time = "";
    public String code = "";
}
