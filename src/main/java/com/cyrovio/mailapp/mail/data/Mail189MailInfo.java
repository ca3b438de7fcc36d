/*
 * Plain holder for a mail summary with address lists for each recipient kind; attachmentCount is a
 * separate field from attachmentList, and nothing here keeps the two in step.
 */
package com.cyrovio.mailapp.mail.data;

import java.util.ArrayList;

/**
 * 邮件的基本信息，包括标题，夹带的附件列表等
 */
public class Mail189MailInfo {
    public String subject;//邮件主题
    public String displayMessage;//邮件内容的摘要
    public int attachmentCount;//附件数量
    public String sentDate;//邮件发送时间
    public ArrayList<Mail189Address> to;
    public ArrayList<Mail189Address> cc;
    public ArrayList<Mail189Address> bcc;
    public ArrayList<Mail189Address> from;
    public ArrayList<Mail189AttachmentInfo> attachmentList;//附件列表
    public String messageId;        //原始的服务端id
    public String msId;        //邮件id
}
