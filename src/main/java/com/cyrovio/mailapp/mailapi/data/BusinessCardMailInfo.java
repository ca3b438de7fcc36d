/*
 * Holds a result code, a description, a mail count and an array of card mails, each carrying its
 * own array of menu entries.
 */
package com.cyrovio.mailapp.mailapi.data;

public class BusinessCardMailInfo {

    public int code;

    public String desc;

    public int mailCount;

    public CardMailInfo[] cards;

    /**
     * Static nested classes, so they can be created without an outer instance.
     */
    public static class CardMailInfo {
        public int msId;
        public String messageId;
        public String subject;
        public String content;
        public String mailAbstract;
        public long sendDate;
        public int cardType;
        public int type;
        public String headUrl;
        public CardMenuInfo[] menus;
    }

    public static class CardMenuInfo {
        public String name;
        public String url;
        public int oder;
        public int type;
    }
}
