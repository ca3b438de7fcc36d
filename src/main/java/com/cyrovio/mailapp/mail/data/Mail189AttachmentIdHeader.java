/*
 * Plain holder with one public string-to-string map, null until assigned.
 */
package com.cyrovio.mailapp.mail.data;

import java.util.HashMap;

/**
 * header的AttachmentIdMap字段包含的类
 */
public class Mail189AttachmentIdHeader {
    public HashMap<String,String> attachmentIdMap;
}
