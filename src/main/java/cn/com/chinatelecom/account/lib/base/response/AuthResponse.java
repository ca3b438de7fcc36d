package cn.com.chinatelecom.account.lib.base.response;

import cn.com.chinatelecom.account.lib.model.AuthResultBean;

/** A sign-in result from the server under the name the fingerprint pages use; see AuthResultBean. */
public class AuthResponse extends AuthResultBean {
}
