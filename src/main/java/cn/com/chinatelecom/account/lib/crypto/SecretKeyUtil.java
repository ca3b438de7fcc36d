package cn.com.chinatelecom.account.lib.crypto;

import cn.com.chinatelecom.account.lib.mulutils.StringUtil;

import java.security.SecureRandom;

public class SecretKeyUtil {

    /** A fresh 16-character key for one exchange with the server. */
    public static String generateKey(String appSecret) throws Exception {
        byte[] seed = new byte[16];
        new SecureRandom().nextBytes(seed);
        return StringUtil.getMD5Bit32(appSecret + StringUtil.toHex(seed)).substring(0, 16);
    }
}
