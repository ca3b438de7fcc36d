/*
 * Holds a code, a message and a nested SignetParams with three verification flags and identity
 * strings.
 */
package com.cyrovio.mailapp.mailapi.data;

public class SignetVerifyInfo {
    public int code;
    public String msg;
    public SignetParams data;
    private String account;

    /**
     * The three boolean flags default to false when never set.
     */
    public class SignetParams {
        public boolean signetVerified; //邮箱印章验证结果 邮箱印章是否有权验证
        public boolean identityVerified; //身份信息验证通过
        public boolean signatureVerified; //数字签名验证通过
        public String userName;
        public String signatureTime;
        public String idCard;
        public String mobile;
    }
}
