/*
 * Holds a result code, a message and an inner record with one banner flag string.
 */
package com.cyrovio.mailapp.mailapi.data;

public class FlowCoinActivitiesInfo {
    public class UserCoinRerutn{
        public String bannerFlag;
    }
    public int result;
    public String msg;
    public UserCoinRerutn data;

}
