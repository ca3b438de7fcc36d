package cn.com.chinatelecom.account.lib.apk;

import java.io.Serializable;

/** A type of the account component's contract (Authorizer); no caller reads its members. */
public class AccessTokenParam implements Serializable {
    private static final long serialVersionUID = 1L;
}
