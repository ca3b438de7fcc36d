/*
 * Writes each attachment of a message into destDir and returns the absolute path of every file
 * written. It recurses into attached messages, so their attachments land in the same directory.
 * Names come from the attachment or fall back to "attachment" plus its position, and a name that
 * would resolve outside destDir also falls back, as checked by isInsideDir.
 */
package com.cn21.android.utils;

import ext.mail.message.Attachment;
import ext.mail.message.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * 将邮件中的附件（包括嵌套邮件中的附件）保存到指定目录
 */
public class AttachmentSaver {
    public static class SavedAttachment {
        //保存后的附件文件名
        public String fileName;
    }

    /**
     * Any failure, including one from a nested call, is logged and rethrown as an IOException;
     * files written before it stay on disk.
     */
    public static List<SavedAttachment> saveAttachments(Message message, String destDir) throws IOException {
        List<Attachment> attachments = message.getAttachments();
        List<SavedAttachment> result = new ArrayList<SavedAttachment>();

        FileOutputStream contentStream = null;

        try {
            File fileDir = new File(destDir);
            if(!fileDir.exists()) {
                // mkdir creates only the last path segment, so the parent of destDir must already
                // exist.
                fileDir.mkdir();
            }

            // Counts every attachment, nested messages included, so a nameless third attachment
            // becomes attachment3; each nested call starts its own count at zero.
            int index = 0;
            for(Iterator<Attachment> iterator = attachments.iterator(); iterator.hasNext();) {
                Attachment attachment = iterator.next();

                if(attachment.getNestedMessage() != null) {
                    ++index;
                    result.addAll(saveAttachments(attachment.getNestedMessage(), destDir));
                } else {
                    ++index;
                    String fileName = attachment.getFilename() == null ? "attachment" + index : attachment.getFilename();
                    File attachmentFile = new File(destDir, fileName);
                    // A name such as "../x" resolves outside destDir and is replaced by the
                    // positional fallback.
                    if(!isInsideDir(fileDir, attachmentFile)) {
                        attachmentFile = new File(destDir, "attachment" + index);
                    }
                    // An existing file with the same name is overwritten.
                    contentStream = new FileOutputStream(attachmentFile);


                    //保存附件
                    attachment.writeTo(contentStream);
                    contentStream.close();
                    // Nulling after close keeps the finally block from closing the stream a second
                    // time.
                    contentStream = null;

                    SavedAttachment savedAttachment = new SavedAttachment();
                    savedAttachment.fileName = attachmentFile.getAbsolutePath();
                    result.add(savedAttachment);
                }
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new IOException(e.getMessage(), e);
        } finally {
            if(contentStream != null) {
                try {
                    contentStream.close();
                } finally {
                    contentStream = null;
                }
            }
        }

        return result;
    }

    /**
     * Compares canonical paths, which resolve ".." and symbolic links; the added trailing
     * separator stops a sibling such as /data/out2 from matching /data/out.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String base = dir.getCanonicalPath();
        if(!base.endsWith(File.separator)) {
            base = base + File.separator;
        }
        return file.getCanonicalPath().startsWith(base);
    }
}
