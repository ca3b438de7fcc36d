/*
 * Holds an error code, a message and a page of Receiver entries with its total count.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.ArrayList;

public class SocialReceiverInfo {
    public int errorCode;
    public String message;
    public PageReturn page;

    public static class PageReturn {
        public long totalCount;
        public ArrayList<Receiver> currentList;
    }

    /**
     * A static nested class, so it can be created without an outer instance; its only constructor
     * sets address and receiveDate and leaves sendName null.
     */
    public static class Receiver {
        public String address;
        public String sendName;

        public long receiveDate;

        public Receiver(String address, long receiveDate) {
            this.address = address;
            this.receiveDate = receiveDate;
        }
    }
}
