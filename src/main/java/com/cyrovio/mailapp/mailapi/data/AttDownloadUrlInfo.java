/*
 * Holds a result code and a description, plus a list that pairs each file id with a URL.
 */
package com.cyrovio.mailapp.mailapi.data;

import java.util.ArrayList;

public class AttDownloadUrlInfo {

    /**
     * 200:成功
     * 500:失败
     */
    public int code;
    /**
     * 失败时返回的描述信息
     */
    public String desc;

    public ArrayList<FileUrlInfo> list;

    public class FileUrlInfo{

        public long fileId;

        public String url;
    }
}
