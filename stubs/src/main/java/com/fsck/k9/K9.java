// Replacement of the mail engine's Application class K9, written from the app's calls: global settings and the application handles.
package com.fsck.k9;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;

import com.fsck.k9.service.MailService;

import java.io.File;
import java.util.Calendar;

public class K9 extends Application {
    /** When background work may run. */
    public enum BACKGROUND_OPS { ALWAYS, NEVER, WHEN_CHECKED, WHEN_CHECKED_AUTO_SYNC }

    /** The running application (several names for the same object). */
    public static Application app, application;
    public static Context appContext, AppContext;
    public static boolean DEBUG = false;
    /** Default number of messages shown per folder. */
    public static int DEFAULT_DISPLAY_COUNT = 25;

    private static BACKGROUND_OPS backgroundOps = BACKGROUND_OPS.WHEN_CHECKED;
    private static String attachmentDefaultPath;
    private static String connectWay = "0";
    private static String tokenCheck = "0";
    private static String language = "";
    private static boolean gestures = true;
    private static boolean useVolumeKeysForListNavigation = false;
    private static boolean useVolumeKeysForNavigation = false;
    private static boolean messageViewReturnToList = false;
    private static boolean autofitWidth = true;
    private static boolean quietTimeEnabled = false;
    private static String quietTimeStarts = "21:00";
    private static String quietTimeEnds = "7:00";
    private static boolean manageBack = false;

    @Override
    public void onCreate() {
        super.onCreate();
        setApplication(this);
        load(Preferences.getPreferences(this).getPreferences());
    }

    static void setApplication(Application application) {
        app = K9.application = application;
        appContext = AppContext = application;
    }

    private static void load(SharedPreferences sp) {
        DEBUG = sp.getBoolean("enableDebugLogging", DEBUG);
        try { backgroundOps = BACKGROUND_OPS.valueOf(sp.getString("backgroundOperations", backgroundOps.name())); } catch (IllegalArgumentException ignored) { }
        attachmentDefaultPath = sp.getString("attachmentdefaultpath", null);
        connectWay = sp.getString("connectWay", connectWay);
        tokenCheck = sp.getString("tokenCheck", tokenCheck);
        language = sp.getString("language", language);
        gestures = sp.getBoolean("gestures", gestures);
        useVolumeKeysForListNavigation = sp.getBoolean("useVolumeKeysForListNavigation", useVolumeKeysForListNavigation);
        useVolumeKeysForNavigation = sp.getBoolean("useVolumeKeysForNavigation", useVolumeKeysForNavigation);
        messageViewReturnToList = sp.getBoolean("messageViewReturnToList", messageViewReturnToList);
        autofitWidth = sp.getBoolean("autofitWidth", autofitWidth);
        quietTimeEnabled = sp.getBoolean("quietTimeEnabled", quietTimeEnabled);
        quietTimeStarts = sp.getString("quietTimeStarts", quietTimeStarts);
        quietTimeEnds = sp.getString("quietTimeEnds", quietTimeEnds);
        manageBack = sp.getBoolean("manageBack", manageBack);
    }

    /** Writes the global settings into the editor; the caller commits. */
    public static void save(SharedPreferences.Editor ed) {
        ed.putBoolean("enableDebugLogging", DEBUG);
        ed.putString("backgroundOperations", backgroundOps.name());
        if (attachmentDefaultPath != null) ed.putString("attachmentdefaultpath", attachmentDefaultPath);
        ed.putString("connectWay", connectWay);
        ed.putString("tokenCheck", tokenCheck);
        ed.putString("language", language);
        ed.putBoolean("gestures", gestures);
        ed.putBoolean("useVolumeKeysForListNavigation", useVolumeKeysForListNavigation);
        ed.putBoolean("useVolumeKeysForNavigation", useVolumeKeysForNavigation);
        ed.putBoolean("messageViewReturnToList", messageViewReturnToList);
        ed.putBoolean("autofitWidth", autofitWidth);
        ed.putBoolean("quietTimeEnabled", quietTimeEnabled);
        ed.putString("quietTimeStarts", quietTimeStarts);
        ed.putString("quietTimeEnds", quietTimeEnds);
        ed.putBoolean("manageBack", manageBack);
    }

    public static void setBackgroundOps(BACKGROUND_OPS ops) { backgroundOps = ops; }

    /** Starts or stops the mail service after accounts changed. */
    public static void setServicesEnabled(Context context) {
        boolean any = Preferences.getPreferences(context).getAccounts().length > 0;
        MailService.actionReset(context, null);
        if (!any) MailService.actionCancel(context, null);
    }

    // ---- storage paths ----
    public static void setAttachmentDefaultPath(String path) { attachmentDefaultPath = path; }
    public static String getStorageRootPath() {
        File ext = Environment.getExternalStorageDirectory();
        return (ext != null ? ext : app.getFilesDir()).getAbsolutePath();
    }
    public static String getStoragePath() { return getAttachmentDefaultPath(); } // where shared attachments are saved
    public static String getAttachmentDefaultPath() {
        if (attachmentDefaultPath == null) attachmentDefaultPath = new File(getStorageRootPath(), "Download").getAbsolutePath();
        return attachmentDefaultPath;
    }
    public static String getAttachmentDir() { return getAttachmentDefaultPath(); }
    public static String getAttachmentDirPath() { return getAttachmentDefaultPath(); }
    public static String getTempDirPath() { File d = new File(app.getCacheDir(), "temp"); d.mkdirs(); return d.getAbsolutePath(); }
    public static String getTempDirectory() { return getTempDirPath(); }

    // ---- switches ----
    /** How sockets pick addresses: "1" IPv6 first, "2" IPv4 first. */
    public static void setConnectWay(String way) { connectWay = way; }
    public static String getConnectWay() { return connectWay; }
    /** Whether tokens are checked: "0" means no. */
    public static void setTokenCheck(String check) { tokenCheck = check; }
    public static String getTokenCheck() { return tokenCheck; }
    public static String getLanguage() { return language; }
    public static boolean isGesturesEnabled() { return gestures; }
    public static boolean useVolumeKeysForListNavigation() { return useVolumeKeysForListNavigation; }
    public static boolean useVolumeKeysForNavigation() { return useVolumeKeysForNavigation; }
    public static boolean handlesBackKey() { return manageBack; }
    public static boolean messageViewReturnToList() { return messageViewReturnToList; }
    public static boolean useSingleColumnLayout() { return autofitWidth; }

    /** Whether now falls in the quiet time, when notifications make no sound. */
    public static boolean isQuietTime() {
        if (!quietTimeEnabled) return false;
        Calendar c = Calendar.getInstance();
        int now = c.get(Calendar.HOUR_OF_DAY) * 60 + c.get(Calendar.MINUTE);
        int start = minutes(quietTimeStarts), end = minutes(quietTimeEnds);
        return start <= end ? now >= start && now < end : now >= start || now < end;
    }
    private static int minutes(String hhmm) {
        String[] p = hhmm.split(":");
        return Integer.parseInt(p[0].trim()) * 60 + (p.length > 1 ? Integer.parseInt(p[1].trim()) : 0);
    }
}
