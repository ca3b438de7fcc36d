/*
 * Plain holder for one attachment part's MIME metadata, with numeric id and numeric IMAP part
 * number.
 */
package com.cyrovio.mailapp.mail.data;

public class Mail189AttachmentInfo {
    public String contentType;
    public int size;
    public String name;
    public String contentId;
    public String contentDisposition;//内嵌：inline，附件：attachment
    public int id;//附件id
    public int imapPartId;
    public String contentTransferEncoding;
}
