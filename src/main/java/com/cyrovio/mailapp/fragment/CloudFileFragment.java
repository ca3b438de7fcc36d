package com.cyrovio.mailapp.fragment;

import com.cn21.ecloud.utils.ECloudPathNavigation;

import java.util.ArrayList;

/**
 * The cloud disk browser under the name the cloud screens use. pageState: 3 browse, 5 pick
 * attachments, 6 pick a folder to save into.
 */
public class CloudFileFragment extends ECloudAttachmentManageFragment {
    private static CloudFileFragment withArgumentsOf(ECloudAttachmentManageFragment source) {
        CloudFileFragment fragment = new CloudFileFragment();
        fragment.setArguments(source.getArguments());
        return fragment;
    }

    public static CloudFileFragment newInstance(String uuid, String nickname, String password, int pageState) {
        return withArgumentsOf(ECloudAttachmentManageFragment.newInstance(uuid, nickname, password, pageState));
    }

    /**
     * Opens with local files to upload.
     */
    public static CloudFileFragment newInstance(String uuid, String nickname, String password, int pageState,
            ArrayList<String> viewUris) {
        return withArgumentsOf(
                ECloudAttachmentManageFragment.newInstanceWithFiles(uuid, nickname, password, pageState, viewUris));
    }

    /**
     * Opens in the given folder; -11 is the root.
     */
    public static CloudFileFragment newInstance(String uuid, String nickname, String password, int pageState,
            long folderId, String folderName) {
        return withArgumentsOf(ECloudAttachmentManageFragment.newInstanceWithFolder(uuid, nickname, password,
                pageState, folderId, folderName));
    }

    public ECloudPathNavigation getPathNavigation() {
        return getNavigation();
    }

    /**
     * The folder shown, or the folder the fragment was opened with while nothing is listed yet.
     */
    public long getCurrentFolderId() {
        Long id = getCurrentFolderID();
        return id != null ? id.longValue() : folderId;
    }
}
