/*
 * Holds a result code and a description, with string lists of file ids and folder ids.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.List;

public class DeleteAttachmentInfo {

    /**
     * 200:成功返回
     * 500:失败
     */
    public int code;
    /**
     * 失败时返回的描述信息
     */
    public String desc;

    public List<String> fileIdList;
    public List<String> folderIdList;
}
