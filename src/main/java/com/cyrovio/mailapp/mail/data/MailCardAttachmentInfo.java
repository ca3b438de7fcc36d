/*
 * Plain holder for one attachment in a shared mail card; its imapPartId is a string, and it also
 * carries the owning mail's msId and messageId.
 */
package com.cyrovio.mailapp.mail.data;

public class MailCardAttachmentInfo {
    public String contentId;
    public String name;
    public int id;
    public String contentType;
    public String contentTransferEncoding;
    public String contentDisposition;//内嵌：inline，附件：attachment
    public String imapPartId;
    public int size;
    public String msId;//服务器邮件id
    public String messageId;
}
