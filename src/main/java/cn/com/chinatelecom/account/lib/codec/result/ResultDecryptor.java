package cn.com.chinatelecom.account.lib.codec.result;

import cn.com.chinatelecom.account.lib.model.AuthResultBean;
import cn.com.chinatelecom.account.lib.mulutils.MULUtils;

import org.json.JSONObject;

public class ResultDecryptor {

    /** The server's one-step sign-in answer: sealed with key, or a plain refusal {result, msg}; else null. */
    public static AuthResultBean decrypt(String content, String key) {
        try {
            String plain = key == null ? null : MULUtils.aesDecrypt(content, key);
            return new AuthResultBean().parse(new JSONObject(plain != null ? plain : content));
        } catch (Exception e) {
            return null;
        }
    }
}
