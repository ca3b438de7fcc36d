package com.cyrovio.mailapp.mailapi.data;

/**
 * Server reference of an uploaded attachment.
 */
public class AttachmentUploadResponse {
    public String attachmentId;
    public String fileName;
    public String contentType;
    public long size;
}
