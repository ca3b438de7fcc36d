/*
 * Holds a code and description, lists of attachment entries and attachment folders, a total count,
 * a preview timestamp and a digest, with no behaviour.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.ArrayList;

public class OptionAttachmentInfo {
    public int code;
    public String desc;

    public ArrayList<AttachmentInfo> attachmentInfoList;

    public ArrayList<AttachmentFolderInfo> attachmentFolderList;

    public int totalCount;

    public long timestampPreview;

    public String digest;



    /**
     * A folder row; as a non-static inner class it is tied to an enclosing OptionAttachmentInfo
     * instance.
     */
    public class AttachmentFolderInfo {
        public long id;

        public long parentId;

        public long rev;

        public long fileCount;

        public String name;

        public String createDate;

        public String lastOpTime;

    }

    /**
     * An attachment row carrying both a numeric size and a separate size string; nothing here
     * keeps the two in step.
     */
    public class AttachmentInfo {
        public long mailFolderId;

        public String mailFolder;

        public int msId;

        public String messageId;

        public String sender;

        public String mailSubject;

        public String fileName;

        public String iconUrl;

        public String createTime;

        public String messageIdHtmlId;

        public long fileId;

        public String address;

        public int status;

        public String link;

        public String md5;

        public long size;

        public String sizeStr;

        public String previewDigest;

        public String lastOpTime;
    }
}
