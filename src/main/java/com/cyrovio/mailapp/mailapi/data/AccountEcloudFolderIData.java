/*
 * Holds a result code, a message, and the id and name of one folder.
 */
package com.cyrovio.mailapp.mailapi.data;

/**
 * 获取账户下网盘文件夹
 */

public class AccountEcloudFolderIData {
    public int code;
    public String message;
    public String folderId;
    public String folderName;
}
