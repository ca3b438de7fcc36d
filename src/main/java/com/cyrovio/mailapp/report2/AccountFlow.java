package com.cyrovio.mailapp.report2;

/**
 * One account's network use since its last flow report: the account, the device's address and
 * the wifi (ssid, address) and mobile (apn, address) networks it was on.
 */
public class AccountFlow {
    public String email;
    public String userId;
    public String clientIp;
    public String ssid;
    public String wifiIp;
    public String mobileApn;
    public String mobileIp;
}
