/*
 * Holds an error code and a nested UserInfoData with login, names, owner, result, openId and three
 * icon URL strings.
 */
package com.cyrovio.mailapp.mailapi.data;

public class UserInfo {
    public int errorCode;
    public UserInfoData ret;
    /**
     * A non-static inner class bound to an enclosing UserInfo.
     */
    public class UserInfoData {
        public String loginName;
        public String emailName;
        public String mobileName;
        public String nickName;
        public String owner;
        public int result;
        public String openId;
        public String userIconUrl;
        public String userIconUrl2;
        public String userIconUrl3;
    }
}
