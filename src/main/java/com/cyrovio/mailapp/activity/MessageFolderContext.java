package com.cyrovio.mailapp.activity;

import android.content.Context;

import com.fsck.k9.Account;
import com.fsck.k9.mail.Folder;

/**
 * The folder a list shows: its name, and whether it is loading or its last load failed. The list
 * fragment keeps one for the current folder and updates loading as syncs start and end.
 */
public class MessageFolderContext {
    public String folderName;
    public boolean loading;
    public boolean loadFailed;

    public MessageFolderContext(Context context, Folder folder, Account account) {
        folderName = folder.getName();
    }
}
