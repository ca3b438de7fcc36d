/*
 * Holds the same shape of service list as BusinessListInfo: a version, code, description, total,
 * and BusinessVo entries carrying a mail header summary and e-mail bindings. Its BusinessVo names
 * the logo field logoUrl rather than logourl and has no menu list. Its nested classes are separate
 * types and cannot be used in place of BusinessListInfo's.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.List;

/**
 * 商务提醒列表
 */

public class BusinessListInfoBackup {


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
        public String logoUrl;
        public int mailCount;
        public SimpleMailHeader simpleMailHeader;
        public int order;
        public List<BusinessEmailTable> businessEmailTableList;
    }

    public static class BusinessEmailTable {

        public String businessid;
        public String email;
        public String emailtext;
    }

    /**
     * Field-for-field match of BusinessListInfo.SimpleMailHeader, but a distinct class.
     */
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
}
