/*
 * Holds one versioned list of business services with a code, a description and a total. Each
 * BusinessVo carries display fields, a mail count, one SimpleMailHeader summary, and lists of
 * menus and e-mail bindings. BusinessMenuTable refers to itself through childrenList, so menus
 * form a tree of any depth.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.List;

/**
 * 商务提醒列表
 */

public class BusinessListInfo {


    public int version;
    public int code;
    public String desc;
    public long total;
    public List<BusinessVo> serviceList;

    public static class BusinessVo {

        public String id;
        public String text;
        public String recommend;
        public boolean attention;
        public int busLabelId;
        public String bgColor;
        public String fontColor;
        public String logourl;
        public int mailCount;
        /**
         * A single header summary, not a list; it stays null until assigned.
         */
        public SimpleMailHeader simpleMailHeader;
        public int order;
        public List<BusinessMenuTable> businessMenuTableList;
        public List<BusinessEmailTable> businessEmailTableList;
    }

    public static class BusinessEmailTable {

        public String businessid;
        public String email;
        public String emailtext;
    }

    public static class SimpleMailHeader {

        public String messageHtmlId;
        public int msId;
        public String subject;
        public String sender;
        public String receiver;
        public String messageId;
        public long sendDate;
        public boolean star;
        public long byteSize;
        public String formatSize;
        public int priority;
        public boolean vmail;
        public boolean business;
        public boolean newMail;
        public int attachmentCount;
        public String mailAbstract;
        public String[] toAddress;
        public String[] sendersAddress;
    }

    public static class BusinessMenuTable {
        public String businessid;
        public String id;
        public String menuurl;
        public String imgurl;
        public String menutext;
        /**
         * Boxed Integer, so unlike the int fields these can be null and must be checked before
         * unboxing.
         */
        public Integer postype;
        public Integer menuorder;
        public String parentid;
        /**
         * Recursive: walking the tree needs a null check at each level, since childrenList stays
         * null unless assigned.
         */
        public List<BusinessMenuTable> childrenList;
    }
}
