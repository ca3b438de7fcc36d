/*
 * Plain holder locating a mail by folder and ids, with a business flag.
 */
package com.cyrovio.mailapp.mail.data;

public class Mail189SimpleInfo {
    public String folder;
    public String messageid;
    public String businessId;//服务端id
    public boolean isBusiness;
    public int msid;
}
