package com.cyrovio.mailapp.mailapi.data;

/**
 * 获取邮箱 大V 标志
 */

public class BadgeInfo {

    /**
     * errorCode : 0
     * msg : success
     * data : {"badge":"1","url":""}
     */

    public int errorCode;
    public String msg;
    public Badge data;

    /**
     * Inner class. badge is the text "1" or "0", not a number, so compare it as a String.
     */
    public class Badge {
        /**
         * badge : 1
         * url :
         */

        public String badge;
        public String url;
    }
}
