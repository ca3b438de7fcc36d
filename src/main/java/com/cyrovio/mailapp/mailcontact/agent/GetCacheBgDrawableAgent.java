/*
 * Fetches the list of start-up images from the mail API for this device and keeps a local cache of
 * them in sync. downloadStartFigures drives the flow: it asks the server for the current list,
 * filterUncachedFigures picks the entries whose MD5 appears in no cached file name,
 * downloadFigures saves each of those, and deleteStaleFiles then removes cached files that match
 * no listed MD5. All three helpers work on the same directory from AppStorage.getStartFigureDir(),
 * and cache hits depend on the MD5 being embedded in each saved file name.
 */
package com.cyrovio.mailapp.mailcontact.agent;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.AppStorage;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.StartFigureInfo;
import com.fsck.k9.K9;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.concurrent.CancellationException;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

import app.crypto.Base64Codec;
import app.http.request.BaseRequest;
import app.http.request.RequestBuilder;

public final class GetCacheBgDrawableAgent extends BaseRequest {

    private Context context = null;

    private String deviceId;

    private String appChannel;

    // 手机类型
    private String deviceModel;

    // 屏幕大小
    private String screenSize;

    /**
     * Collects the device id, the channel from the app meta-data key UED_APM_APP_CHANNEL, the
     * model and the screen size once, so every later start-figure request reuses the same values.
     */
    public GetCacheBgDrawableAgent(Context mContext) {
        context = mContext;

        deviceId = CommonUtils.getDeviceId(K9.app
                .getApplicationContext());

        appChannel = CommonUtils.getAppMetaData(K9.app.getApplicationContext(),
                "UED_APM_APP_CHANNEL");

        deviceModel = Build.MODEL;

        DisplayMetrics dm = new DisplayMetrics();
        dm = context.getResources().getDisplayMetrics();
        // Screen size is the pixel width and height joined by an asterisk; a display 1080 wide and
        // 1920 high gives 1080*1920.
        screenSize = String.valueOf(dm.widthPixels) + "*"
                + String.valueOf(dm.heightPixels);

        context.getSharedPreferences(
                context.getPackageName() +"_preferences",
                Context.MODE_PRIVATE);
    }

    /**
     * 获取图片列表，下载图片
     * @throws java.util.concurrent.CancellationException
     * @throws IOException
     */
    public void downloadStartFigures()
            throws CancellationException, IOException {
        String accountId = "";
        String ticket = "";
        ArrayList<StartFigureInfo> figures = MailApiClient.getApi(accountId,
                ticket).getStartFigures(
                deviceId, appChannel, deviceModel, screenSize);

        // A null or empty server list leaves the cache untouched, since neither the download nor
        // the cleanup runs.
        if (figures != null && figures.size() > 0) {
            ArrayList<StartFigureInfo> needDownPics = new ArrayList<StartFigureInfo>();

            // 找到需要下载的图片
            filterUncachedFigures(figures, needDownPics);

            if (needDownPics.size() > 0) {
                downloadFigures(needDownPics);
            }

            // 删除无用缓存
            deleteStaleFiles(figures);
        }
    }

    /**
     * Downloads each figure's ImageUrl with a Basic auth header and stores the body in the
     * start-figure directory. An IOException on any item propagates after the finally block, so
     * later items in the list are not downloaded on this run.
     */
    public void downloadFigures(ArrayList<StartFigureInfo> needDownPics) throws CancellationException, IOException {

        for (StartFigureInfo figureinfo : needDownPics) {
            String fileUrl = figureinfo.ImageUrl;
            RequestBuilder req = new RequestBuilder(0, fileUrl);
            addAuthHeader(req);

            InputStream in = null;
            FileOutputStream fileNew = null;

            HttpResponse resp = null;
            try {
                resp = send(req);

                int statusCode = getStatusCode(resp);
                // Any status from 200 to 206 counts as success; other statuses, and a response
                // without an entity, skip the item without an error.
                boolean bSucc = (statusCode >= 200 && statusCode <= 206);

                if (bSucc) {
                    HttpEntity entity = resp.getEntity();
                    if (entity != null) {
                        File storageDir = AppStorage.getStartFigureDir();
                        // The directory is created on first use so the scratch file can be written
                        // into it.
                        if (!storageDir.exists()) {
                            storageDir.mkdirs();
                        }
                        String filePath = storageDir.getAbsolutePath();
                        // The body is first written to a scratch file with the fixed name
                        // temporary and then renamed, so every item reuses the same scratch name.
                        File downFile = new File(filePath, "temporary");
                        downFile.createNewFile();
                        fileNew = new FileOutputStream(downFile);
                        in = entity.getContent();

                        IOUtils.copy(in, fileNew);

                        // The final name is the URL's last path segment with the MD5 inserted
                        // before the extension: a URL ending in /img/splash.png with MD5 abc12
                        // gives splash_abc12.png, and a segment without a dot, such as splash,
                        // gives splash_abc12.
                        String yFileName = fileUrl.substring(fileUrl.lastIndexOf("/") + 1, fileUrl.length());
                        String subYFileName = yFileName;
                        String extendName = ""; // 拓展名
                        int yp = yFileName.lastIndexOf(".");
                        if (yp != -1) {
                            extendName = yFileName.substring(yp);
                            subYFileName = yFileName.substring(0, yp);
                        }
                        String newName = subYFileName + "_" + figureinfo.MD5 + extendName;
                        File newFile = new File(filePath, newName);

                        // Embedding the MD5 in the file name is what lets filterUncachedFigures
                        // and deleteStaleFiles recognise this file later.
                        downFile.renameTo(newFile);
                    }
                }

            } finally {
                // Runs even when send or the copy throws: the response is released and both
                // streams are closed.
                releaseRequest(resp);

                if (fileNew != null) {
                    fileNew.flush();
                    fileNew.close();
                }
                if (in != null) {
                    in.close();
                }
            }
        }

    }

    /**
     * 找到需要下载的图片
     *
     * @param figures 全部列表
     * @param needDownPics 新列表
     */
    public void filterUncachedFigures(ArrayList<StartFigureInfo> figures, ArrayList<StartFigureInfo> needDownPics) {
        // Adds to needDownPics every figure whose MD5 occurs as a substring of no file name in the
        // cache directory. With splash_abc12.png cached, a figure with MD5 abc12 is skipped and a
        // figure with MD5 ff90 is added.
        File dir = AppStorage.getStartFigureDir();
        File[] cacheFiles = dir.listFiles();

        // listFiles returns null for a missing directory, so a missing or empty cache means every
        // figure needs downloading.
        if (cacheFiles == null || cacheFiles.length <= 0) {
            needDownPics.addAll(figures);
            return;
        }

        // Each figure is compared against each file name, so the cost grows with the number of
        // figures times the number of files.
        for (StartFigureInfo figureinfo : figures) {
            boolean isNew = true;
            for (File file : cacheFiles) {
                String upCachePath = file.getName();
                if (upCachePath.contains(figureinfo.MD5)) {
                    isNew = false;
                    break;
                }
            }

            if (isNew) {
                // 是新图片
                needDownPics.add(figureinfo);
            }
        }
    }

    /**
     * 删除下载后，无用的图片文件(拿最新列表对比现有缓存，没有匹配的删除)
     */
    public void deleteStaleFiles(ArrayList<StartFigureInfo> figures) {
        // Deletes every file in the cache directory whose name contains none of the given MD5
        // values; a leftover file named temporary is deleted too unless its name happens to
        // contain one. Callers must pass the full server list, or valid cached images would be
        // removed.
        File dir = AppStorage.getStartFigureDir();
        File[] cacheFiles = dir.listFiles();

        // A missing or empty directory leaves nothing to delete.
        if (cacheFiles == null || cacheFiles.length <= 0) {
            return;
        }

        for (int i = 0; i < cacheFiles.length; i++) {
            String newCachePath = cacheFiles[i].getName();
            boolean toDelete = true;
            for (StartFigureInfo figureinfo : figures) {
                if (newCachePath.contains(figureinfo.MD5)) {
                    toDelete = false;
                    break;
                }
            }

            if (toDelete) {
                cacheFiles[i].delete();
            }

        }
    }

    /**
     * Builds a Basic Authorization header from the Base64 of a fixed user:password string encoded
     * as UTF-8; the header is added only if encoding produced a non-empty value.
     */
    private void addAuthHeader(RequestBuilder req) {
        String authValue = "";

            try {
                authValue = Base64Codec.encode(("YOUR_USER:YOUR_PASSWORD").getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
            }

        if (!TextUtils.isEmpty(authValue)) {
            req.addHeader("Authorization", "Basic " + authValue);
        }
    }

    public void handleStatus(String status) {
    }

}
