package cn.com.chinatelecom.account.mulutils;

import cn.com.chinatelecom.account.lib.mulutils.MULUtils;
import cn.com.chinatelecom.account.lib.mulutils.StringUtil;

import java.net.URLEncoder;
import java.util.Map;
import java.util.TreeMap;

/** Sealing and signing of the account server's API calls. */
public class ParamSigner {

    /** The business values as "a=1&b=2" (sorted, URL-encoded; nulls left out), AES-sealed with key. */
    public static String buildParas(Map<String, String> params, String key) {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : new TreeMap<String, String>(params).entrySet()) {
                if (e.getValue() != null) {
                    sb.append(sb.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(URLEncoder.encode(e.getValue(), "UTF-8"));
                }
            }
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return MULUtils.aesEncrypt(sb.toString(), key);
    }

    /** MD5 (hex) of appId, clientType, format, version, paras and key, joined. */
    public static String buildSign(String appId, String clientType, String format, String version, String paras, String key) {
        try {
            return StringUtil.getMD5Bit32(appId + clientType + format + version + paras + key);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
