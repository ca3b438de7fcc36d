/*
 * Plain holder for a fetched mail: headers, flags, body text, abstract, size, and a structure
 * carrying attachments and charset. Both nested classes are inner rather than static, so creating
 * one directly needs an enclosing Mail189MailContentData instance.
 */
package com.cyrovio.mailapp.mail.data;

import java.util.ArrayList;

public class Mail189MailContentData {
    public Mail189MailHeader headers;
    public ArrayList<String> flags;
    public String content;//邮件内容
    public String messageId;        //原始的服务端id
    public String mailabstract;
    public Long size;
    public Mail189Structure structure;
    public String date;

    public class Mail189MailHeader {
        public String subject;      //标题
        public String from;         //发件人
        public String to;
        public String cc;
        public String sendDate;
        public String mailMessageId;    //邮件编号
    }

    public class Mail189Structure {
        //附件
        public ArrayList<Mail189AttachmentInfo> attachments;
        public String charset;
        public String contentType;
        public Long size;
    }
}
