/*
 * Keeps a local copy of the configurable bottom tab icons in step with the server, checking at
 * most once a day. isStale compares the clock with a single stamp in TABBAR_CONFIG_INFO.
 * doInBackground fetches the icon config, stores its JSON under BOTTOM_ICON_INFO, and mirrors the
 * images into two AppStorage directories, one for normal and one for selected icons. The saved
 * JSON and the per-directory file counts together decide whether the cached icons are kept,
 * replaced or wiped. downloadIcon and moveFile write each image through a temporary file, so a
 * failed transfer leaves no partial png behind.
 */
package com.cn21.android.sharabletask;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.BottomIconInfo;
import com.cn21.android.k9ext.factory.MailComponents;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import org.apache.commons.io.IOUtils;

public class BottomIconTask extends ExecutorSharableTask<Void, Void> {

    private Account account;

    public BottomIconTask(Account account) {
        super(null);
        this.account = account;
    }

    /**
     * 保存底部Icon的json信息
     */
    public static void saveBottomIconData(String data) {
        // Saving an empty string here makes getBottomIconData return null afterwards.
        SharedPreferences bottomIconInfo = K9.app.getSharedPreferences("BOTTOM_ICON_INFO",
                Context.MODE_PRIVATE);
        synchronized (bottomIconInfo) {
            Editor editor = bottomIconInfo.edit();
            editor.putString("BottomIconInfo", data);
            editor.commit();
        }
    }

    /**
     * 获取底部Icon的json信息
     */
    public static BottomIconInfo.BottomIcon getBottomIconData() {
        SharedPreferences bottomIconInfo = K9.app.getSharedPreferences("BOTTOM_ICON_INFO",
                Context.MODE_PRIVATE);
        String data = "";
        synchronized (bottomIconInfo) {
            data = bottomIconInfo.getString("BottomIconInfo", null);
        }
        // A missing key (null) and an empty string both skip parsing. fromJson also yields null
        // for JSON it cannot parse.
        if (!TextUtils.isEmpty(data)) {
            return fromJson(data);
        }
        return null;
    }

    /**
     * Returns 0 when no request was ever stamped, so the first isStale call returns true.
     */
    public static long getLastRequestTime() {
        SharedPreferences tabBarConfigInfo = K9.app.getSharedPreferences(
                "TABBAR_CONFIG_INFO", Context.MODE_PRIVATE);
        long currentTime = 0;
        synchronized (tabBarConfigInfo) {
            currentTime = tabBarConfigInfo.getLong(
                    "Request_TabBar_ConfigInfo_lastTime", 0);
        }
        return currentTime;
    }

    @Override
    protected boolean shouldExecute() {
        if (isStale()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Indicates whether the data backing this task is stale
     * enough to refresh.
     *
     * @return true if data should be refreshed
     */
    public boolean isStale() {
        long currentTime = System.currentTimeMillis();
        long lastRequestTime = getLastRequestTime();
        long subTime = currentTime - lastRequestTime;
        // 86400000 ms is 24 hours. A clock reading earlier than the stamp also counts as stale.
        if ((subTime >= 86400000L)
                || (currentTime < lastRequestTime)) {
            return true;
        }
        return false;
    }

    public static void saveLastRequestTime(long currentTime) {
        SharedPreferences tabBarConfigInfo = K9.app.getSharedPreferences(
                "TABBAR_CONFIG_INFO", Context.MODE_PRIVATE);
        synchronized (tabBarConfigInfo) {
            Editor editor = tabBarConfigInfo.edit();
            editor.putLong("Request_TabBar_ConfigInfo_lastTime", currentTime);
            editor.commit();
        }
    }

    @Override
    protected Void doInBackground() {
        String accountUuid = "";
        try {
            // 获取配置信息
            BottomIconInfo bottomIconInfo = MailApiClient.getSimpleInstance(account.getUuid()).getBottomIconInfo();
            // The stamp is written right after the fetch, before the response is checked, and
            // again in the catch block. A successful or a failed request therefore both wait a day
            // before the next attempt.
            saveLastRequestTime(System.currentTimeMillis());
            if (bottomIconInfo != null && bottomIconInfo.errorCode == 0) {
                // 遵循服务器返回数据逻辑，空则删除所有图片，并写空json
                if (bottomIconInfo.data == null) {
                    saveBottomIconData("");
                    File[] normalFile = AppStorage.getBottomIconDir().listFiles();
                    // listFiles returns null when a directory is absent, and in that case the
                    // delete loop is skipped.
                    if (normalFile != null) {
                        for (File file : normalFile) {
                            file.delete();
                        }
                    }
                    File[] selectFile = AppStorage.getBottomSelectedIconDir().listFiles();
                    if (selectFile != null) {
                        for (File file : selectFile) {
                            file.delete();
                        }
                    }
                } else {
                    // 遵循服务器返回数据逻辑，服务器返回都为空或不存在version则不做更改
                    if (bottomIconInfo.data.icons == null || bottomIconInfo.data.icons.size() <= 0
                            || TextUtils.isEmpty(bottomIconInfo.data.version)) {
                        return null;
                    }
                    // The stored config and both directory listings are read before anything
                    // changes, so they reflect the previous run.
                    BottomIconInfo.BottomIcon tempBottomIconData = getBottomIconData();
                    File[] tempNormalFile = AppStorage.getBottomIconDir().listFiles();
                    // A refresh runs when any of these holds: nothing is stored, the stored
                    // version is empty or differs from the returned one, or either directory is
                    // missing or holds a file count other than the number of returned icons. For
                    // example, the same version with 4 icons but only 3 selected files on disk
                    // still triggers a full re-download.
                    File[] tempSelectFile = AppStorage.getBottomSelectedIconDir().listFiles();
                    // 上次保存的信息不存在，或者上次保存的信息version与本次返回的version不同，或者图片个数跟返回的个数不同，则更新本地信息
                    if (tempBottomIconData == null
                            || !(tempBottomIconData != null
                            && !TextUtils.isEmpty(tempBottomIconData.version) && bottomIconInfo.data.version
                            .equals(tempBottomIconData.version))
                            || (tempNormalFile == null
                            || tempNormalFile.length != bottomIconInfo.data.icons.size())
                            || (tempSelectFile == null
                            || tempSelectFile.length != bottomIconInfo.data.icons.size())) {
                        // 保存新的版本信息
                        saveBottomIconData(toJson(bottomIconInfo.data));
                        // 清除缓存图片
                        if (tempNormalFile != null) {
                            // Old files are removed before downloading, so the later count check
                            // only sees files written in this run.
                            for (File file : tempNormalFile) {
                                file.delete();
                            }
                        }
                        if (tempSelectFile != null) {
                            for (File file : tempSelectFile) {
                                file.delete();
                            }
                        }
                        // 重新下载图片
                        for (BottomIconInfo.BottomIcon.Icon icon : bottomIconInfo.data.icons) {
                            // 如果地址有一个为空则该页面不加载
                            if (icon.icon2X == null || icon.selectedIcon2X == null) {
                                // Skipping an icon leaves each directory one file short. The
                                // completeness check below then deletes every icon.
                                continue;
                            }
                            // 下载正常状态Icon
                            downloadIcon(AppStorage.getBottomIconDir().getAbsolutePath(), "icon" + icon.location,
                                    icon.icon2X);
                            // 下载选中状态Icon
                            downloadIcon(AppStorage.getBottomSelectedIconDir().getAbsolutePath(), "selectedIcon"
                                            + icon.location,
                                    icon.selectedIcon2X);
                        }
                        // 下载不完整则清除全部图片
                        tempNormalFile = AppStorage.getBottomIconDir().listFiles();
                        tempSelectFile = AppStorage.getBottomSelectedIconDir().listFiles();
                        // Icons are kept all or nothing. With 4 icons and one failed download,
                        // there are 3 pngs, so both directories are emptied while the new JSON
                        // stays saved. The next daily run then sees the count mismatch and
                        // downloads again. Two icons with the same location write to the same png
                        // name and produce the same mismatch.
                        if (tempNormalFile == null || tempNormalFile.length != bottomIconInfo.data.icons.size()
                                || tempSelectFile == null || tempSelectFile.length != bottomIconInfo.data.icons.size()) {
                            if (tempNormalFile != null) {
                                for (File file : tempNormalFile) {
                                    file.delete();
                                }
                            }
                            if (tempSelectFile != null) {
                                for (File file : tempSelectFile) {
                                    file.delete();
                                }
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            // Any exception from the fetch or the file work is passed to the report listener,
            // tagged with the account UUID, or with an empty string when account is null.
            MailComponents.getInstance().getReportProvider().getReportListener()
                    .onMailReport(account != null ? account.getUuid() : accountUuid, "ConfigurableTabbarIcons", "Configurable Tabbar icons exception ：" + e.getMessage());
            e.printStackTrace();
            saveLastRequestTime(System.currentTimeMillis());
        }
        return null;
    }

    private String toJson(BottomIconInfo.BottomIcon data) {
        return new Gson().toJson(data);
    }

    /**
     * Parse errors are caught and mapped to null, the same result callers get for an absent value.
     */
    private static BottomIconInfo.BottomIcon fromJson(String data) {
        Gson jsonParser = new Gson();
        try {
            BottomIconInfo.BottomIcon bottomIcon =
                    jsonParser.fromJson(data,
                            new TypeToken<BottomIconInfo.BottomIcon>() {
                            }.getType());
            if (bottomIcon != null) {
                return bottomIcon;
            }
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * 下载Icon
     */
    private void downloadIcon(String path, String type, String address) {
        // Streams the URL into <type>_<millis>.temporary inside path, then copies it to
        // <type>.png; for example, type icon2 ends as icon2.png. If the download fails, only the
        // temporary file is deleted and no png is written.
        FileOutputStream fos = null;
        InputStream in = null;
        //用于下载过程中占位
        File temporaryFile = null;
        try {
            // The temporary file sits in the same directory that doInBackground counts, until
            // moveFile deletes it.
            temporaryFile = new File(path, type + "_" + System.currentTimeMillis() + ".temporary");
            //下载文件的存储路径
            fos = new FileOutputStream(temporaryFile);
            //创建网络url和连接
            URL url = new URL(address);
            //连接打开流
            in = url.openStream();
            //定义缓冲区
            byte[] buffer = new byte[2048];
            int nbytes = 0;
            //写入到临时文件
            while ((nbytes = in.read(buffer)) != -1) {
                fos.write(buffer, 0, nbytes);
            }
            moveFile(new File(path, type + ".png"), temporaryFile);
        } catch (Exception e) {
            if (temporaryFile != null && temporaryFile.exists()) {
                temporaryFile.delete();
            }
            e.printStackTrace();
        } finally {
            // Both streams are closed in every outcome. closeQuietly ignores null, which covers
            // failures that happen before a stream was opened.
            IOUtils.closeQuietly(fos);
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Copies rather than renames. The bytes go from temporaryFile into target, which is created if
     * absent and overwritten if present, and the temporary file is deleted afterwards.
     */
    private void moveFile(File target, File temporaryFile) throws IOException{
        FileInputStream inputStream = null;
        FileOutputStream outputStream = null;
        if (temporaryFile == null) {
            return;
        }
        if (!target.exists()) {
            target.createNewFile();
        }
        try {
            inputStream = new FileInputStream(temporaryFile);
            outputStream = new FileOutputStream(target);
            byte[] bytes = new byte[2048];
            int x;
            while ((x = inputStream.read(bytes)) != -1) {
                outputStream.write(bytes, 0, x);
            }
            temporaryFile.delete();
        } catch (Exception e) {
            // If the copy fails, both the partial target and the temporary file are removed. The
            // directory count then falls short, and doInBackground clears the whole set.
            if (target.exists()) {
                target.delete();
            }
            if (temporaryFile.exists()) {
                temporaryFile.delete();
            }
            e.printStackTrace();
        }  finally {
            IOUtils.closeQuietly(inputStream);
            IOUtils.closeQuietly(outputStream);
        }
    }
}
