/*
 * Fetches bill and marketing advert configuration from MailApiClient and caches each placement's
 * list as Gson JSON in the "REPORT_INFO" shared preferences, together with display types, a data
 * version and request times. shouldExecute gates a run on the ten-minute marketing interval.
 * doInBackground first refreshes bill activities for the account given to setCurrentAccount, then
 * marketing adverts, folding the server's adInfos into named placement fields before saving them.
 * The static helpers build each key from a prefix, a place name, an account suffix and the app
 * version, and readers such as loadBillActivities use the same scheme and drop entries marked
 * deleted.
 */
package com.cn21.android.sharabletask;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.cn21.android.k9ext.factory.MailComponents;
import com.cn21.android.k9ext.socket.ReportListener;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.ActivityInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.calendar.cache.ImageCache;

import java.util.ArrayList;
import java.util.concurrent.Executor;

/**
 * 配置化广告信息同步
 */
public class AdActivityTask extends ExecutorSharableTask<Void, Void> {

    /**
     * Account whose email and 189 status drive the marketing request, its request-time key and the
     * account-specific activity list.
     */
    private Account account;

    /**
     * Account used for the bill request. It stays null unless setCurrentAccount is called before
     * the task runs, and while it is null the bill step is skipped.
     */
    private com.fsck.k9.Account currentAccount;

    private Context context;

    public AdActivityTask(Context context, Account account, Executor executor) {
        super(executor);
        this.account = account;
        this.context = context;
    }

    @Override
    protected boolean shouldExecute() {
        // 600000 ms is ten minutes. The same check is repeated inside doInBackground before the
        // marketing request.
        if (!isIntervalElapsed("MarketingActivity", AccountUtils.is189Account(account), account.getEmail(), 600000)) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    protected Void doInBackground() {
        // A 189 account gets a client built with an access token, and any other account a client
        // built from the email alone. The flag also selects the per-email key suffix or the shared
        // "_other" one.
        boolean is189 = AccountUtils.is189Account(account);
        MailApiClient client = is189
                ? MailApiClient.forAccount189(account.getEmail(), CommonUtils.getAccessToken(account))
                : MailApiClient.forOtherAccount(account.getEmail());

        ActivityInfo info = null;
        try {
            // The bill step needs three things: a current account, a 189 main account, and
            // 604,800,000 ms (60000 * 60 * 24 * 7, seven days) since the last bill request for the
            // current account's email.
            if (currentAccount != null) {
                boolean isIntervalElapsed = is189 && isIntervalElapsed("BillActivity",
                        is189, currentAccount.getEmail(), 60000 * 60 * 24 * 7);
                if (isIntervalElapsed) {
                    info = client.getBillActivityInfo(AccountUtils.getAccountId(currentAccount),
                            CommonUtils.getClientInfo(context, currentAccount.getEmail()));
                    // The time is saved right after the request, before the result is checked, so
                    // a response with an error code still waits seven days.
                    saveLastTime("BillActivity", System.currentTimeMillis(), is189, currentAccount.getEmail());
                }
            }
            if (info != null) {
                // A non-empty list is stored as JSON. A non-zero code or an empty list stores "",
                // so that loadBillActivities returns an empty list rather than older items.
                if (info.code == 0 && info.billList != null && info.billList.size() > 0) {
                    saveActivityJson("BillActivityInfo_", "BillActivity", toJson(info.billList), is189, currentAccount.getEmail());
                } else
                    saveActivityJson("BillActivityInfo_", "BillActivity", "", is189, currentAccount.getEmail());
            }
        } catch (Exception e) {
            // On failure the request time is still refreshed and the cached bill list is emptied.
            e.printStackTrace();
            saveLastTime("BillActivity", System.currentTimeMillis(), is189, currentAccount.getEmail());
            saveActivityJson("BillActivityInfo_", "BillActivity", "", is189, currentAccount.getEmail());
        }

        try {
            if (isIntervalElapsed("MarketingActivity", is189, account.getEmail(), 600000)) {
                info = client.getMarketingActivityInfo();
                // The time is saved before the result is checked, so any response, even one with a
                // non-zero code, counts as an attempt for the next ten minutes.
                saveLastTime("MarketingActivity", System.currentTimeMillis(), is189, account.getEmail());
            } else {
                // Setting null here keeps the bill response from being handled as marketing data.
                // That null then leads to resetMarketingAds below.
                info = null;
            }
            if (null != info && info.code == 0) {
                // The server version is stored under "MarketingActivity_data_version" and read
                // back by getDataVersion.
                int version = info.version;
                setDataVersion("MarketingActivity", version);
                // distributeAds must run before the slots below are saved, because it can
                // overwrite their lists from info.adInfos.
                distributeAds(info);
                if (info.activityList != null && info.activityList.size() > 0) {
                    String json = toJson(info.activityList);
                    // Only this slot is keyed by account. With is189 true the key is
                    // "MarketingActivityInfo_MarketingActivity_" + email + "_" + app version.
                    // Every later slot passes false and "", so it lands under the shared "_other"
                    // suffix.
                    saveActivityJson("MarketingActivityInfo_", "MarketingActivity", json, is189, account.getEmail());
                    saveDisplayType("MarketingActivityInfo_", "MarketingActivity", info.activityDisplayType, is189, account.getEmail());
                } else
                    saveActivityJson("MarketingActivityInfo_", "MarketingActivity", "", is189, account.getEmail());

                // This slot and each one after it follow the same rule as the one above. A
                // non-empty list is saved as JSON with its display type; otherwise "" is saved,
                // and any display type stored earlier stays as it was.
                if (info.myAdsList != null && info.myAdsList.size() > 0) {
                    String json = toJson(info.myAdsList);
                    saveActivityJson("MyAdActivityInfo_", "MarketingActivity", json, false, "");
                    saveDisplayType("MyAdActivityInfo_", "MarketingActivity", info.myAdsDisplayType, false, "");
                } else
                    saveActivityJson("MyAdActivityInfo_", "MarketingActivity", "", false, "");

                if (info.floatingAdsList != null && info.floatingAdsList.size() > 0) {
                    String json = toJson(info.floatingAdsList);
                    saveActivityJson("FloatingAdsListInfo_", "MarketingActivity", json, false, "");
                    saveDisplayType("FloatingAdsListInfo_", "MarketingActivity", info.floatingAdsDisplayType, false, "");
                } else
                    saveActivityJson("FloatingAdsListInfo_", "MarketingActivity", "", false, "");

                if (info.myFunctionList != null && info.myFunctionList.size() > 0) {
                    String json = toJson(info.myFunctionList);
                    saveActivityJson("MyFuncitonListInfo_", "MarketingActivity", json, false, "");
                    saveDisplayType("MyFuncitonListInfo_", "MarketingActivity", info.myFunctionDisplayType, false, "");
                } else
                    saveActivityJson("MyFuncitonListInfo_", "MarketingActivity", "", false, "");

                if (info.calendarAdsList != null && info.calendarAdsList.size() > 0) {
                    String json = toJson(info.calendarAdsList);
                    saveActivityJson("MyCalendarAdListInfo_", "MarketingActivity", json, false, "");
                    saveDisplayType("MyCalendarAdListInfo_", "MarketingActivity", info.calendarAdsDisplayType, false, "");
                } else
                    saveActivityJson("MyCalendarAdListInfo_", "MarketingActivity", "", false, "");

                if (info.myAdsNewList != null && info.myAdsNewList.size() > 0) {
                    String json = toJson(info.myAdsNewList);
                    saveActivityJson("MyAdNewInfo_", "MarketingActivity", json, false, "");
                    saveDisplayType("MyAdNewInfo_", "MarketingActivity", info.myAdsNewDisplayType, false, "");
                } else
                    saveActivityJson("MyAdNewInfo_", "MarketingActivity", "", false, "");

                if (info.calendarLayoutAdsList != null && info.calendarLayoutAdsList.size() > 0) {
                    String json = toJson(info.calendarLayoutAdsList);

                    // The calendar layout ads are passed to ImageCache.preload before their JSON
                    // is saved.
                    ImageCache.getInstance(context).preload(info.calendarLayoutAdsList);

                    saveActivityJson("CalendarAdIconListInfo_", "MarketingActivity", json, false, "");
                    saveDisplayType("CalendarAdIconListInfo_", "MarketingActivity", info.calendarLayoutAdsDisplayType, false, "");
                } else
                    saveActivityJson("CalendarAdIconListInfo_", "MarketingActivity", "", false, "");

                if (info.calendarEventAdsList != null && info.calendarEventAdsList.size() > 0) {
                    String json = toJson(info.calendarEventAdsList);
                    saveActivityJson("CalendarAdListInfo_", "MarketingActivity", json, false, "");
                    saveDisplayType("CalendarAdListInfo_", "MarketingActivity", info.calendarEventAdsDisplayType, false, "");
                } else
                    saveActivityJson("CalendarAdListInfo_", "MarketingActivity", "", false, "");

                if (info.sendResultAdsList != null && info.sendResultAdsList.size() > 0) {
                    String json = toJson(info.sendResultAdsList);
                    saveActivityJson("SendResultAdListInfo_", "MarketingActivity", json, false, "");
                    saveDisplayType("SendResultAdListInfo_", "MarketingActivity", info.sendResultAdsDisplayType, false, "");
                } else
                    saveActivityJson("SendResultAdListInfo_", "MarketingActivity", "", false, "");

                if (info.publicBarAdsList != null && info.publicBarAdsList.size() > 0) {
                    String json = toJson(info.publicBarAdsList);
                    saveActivityJson("PublicBarAdListInfo_", "MarketingActivity", json, false, "");
                    saveDisplayType("PublicBarAdListInfo_", "MarketingActivity", info.publicBarAdsDisplayType, false, "");
                } else
                    saveActivityJson("PublicBarAdListInfo_", "MarketingActivity", "", false, "");

                if (info.messageStreamAds != null && info.messageStreamAds.size() > 0) {
                    String json = toJson(info.messageStreamAds);
                    saveActivityJson("MessageStreamAdListInfo_", "MarketingActivity", json, false, "");
                    saveDisplayType("MessageStreamAdListInfo_", "MarketingActivity", info.messageStreamAdsDisplayType, false, "");
                } else
                    saveActivityJson("MessageStreamAdListInfo_", "MarketingActivity", "", false, "");

                // The adSdk flag is stored as the app-start slot's shown flag ahead of its list.
                // This slot saves no display type.
                setAdShown("AppStartAdListInfo_", "MarketingActivity", info.adSdk);
                if (info.appStartAds != null && info.appStartAds.size() > 0) {
                    String json = toJson(info.appStartAds);
                    saveActivityJson("AppStartAdListInfo_", "MarketingActivity", json, false, "");
                } else
                    saveActivityJson("AppStartAdListInfo_", "MarketingActivity", "", false, "");

            } else {
                // A null info or a non-zero code empties every marketing slot, including the
                // account-specific one.
                resetMarketingAds(account.getEmail(), is189);
            }
        } catch (Exception e) {
            // The failure is sent to the report listener under "ConfigurableAd" with the exception
            // message. An empty string stands in for the email when account is null.
            ReportListener listener = MailComponents.getInstance().getReportManager().getReportListener();
            listener.report(account != null ? account.getEmail() : "", "ConfigurableAd", "Configurable Ad exception ：" + e.getMessage());
            e.printStackTrace();
            saveLastTime("MarketingActivity", System.currentTimeMillis(),
                    is189, account != null ? account.getEmail() : "");//发生异常的情况请求时间仍然刷新
        }
        return null;
    }

    /**
     * Writes "" to all twelve marketing slots. Only the first uses the account suffix; the others
     * use the shared "_other" one.
     */
    public static void resetMarketingAds(String email, boolean is189) {
        saveActivityJson("MarketingActivityInfo_", "MarketingActivity", "", is189, email);
        saveActivityJson("MyAdActivityInfo_", "MarketingActivity", "", false, "");
        saveActivityJson("FloatingAdsListInfo_", "MarketingActivity", "", false, "");
        saveActivityJson("MyFuncitonListInfo_", "MarketingActivity", "", false, "");
        saveActivityJson("MyCalendarAdListInfo_", "MarketingActivity", "", false, "");
        saveActivityJson("MyAdNewInfo_", "MarketingActivity", "", false, "");
        saveActivityJson("CalendarAdIconListInfo_", "MarketingActivity", "", false, "");
        saveActivityJson("CalendarAdListInfo_", "MarketingActivity", "", false, "");
        saveActivityJson("SendResultAdListInfo_", "MarketingActivity", "", false, "");
        saveActivityJson("PublicBarAdListInfo_", "MarketingActivity", "", false, "");
        saveActivityJson("MessageStreamAdListInfo_", "MarketingActivity", "", false, "");
        saveActivityJson("AppStartAdListInfo_", "MarketingActivity", "", false, "");
    }


    /**
     * Walks info.adInfos and copies each entry's ads and display type into the field that matches
     * its placeName. Unknown names are ignored, and a later entry with the same name replaces an
     * earlier one. "sendSuccAds" feeds sendResultAdsList, "publicBarAds" feeds publicBarAdsList
     * and "appStartList" feeds appStartAds. Message-stream ads always get display type 1, and
     * app-start ads get none. A null or empty adInfos leaves every field as parsed from the
     * response.
     */
    private void distributeAds(ActivityInfo info) {
        ArrayList<ActivityInfo.AdInfo> adInfos = info.adInfos;
        if (adInfos != null && adInfos.size() > 0) {
            for (ActivityInfo.AdInfo adInfo : info.adInfos) {
                if (adInfo.placeName.equals("activityList")) {
                    info.activityList = adInfo.ads;
                    info.activityDisplayType = adInfo.disPlayType;
                } else if (adInfo.placeName.equals("floatingAdsList")) {
                    info.floatingAdsList = adInfo.ads;
                    info.floatingAdsDisplayType = adInfo.disPlayType;
                } else if (adInfo.placeName.equals("myFunctionList")) {
                    info.myFunctionList = adInfo.ads;
                    info.myFunctionDisplayType = adInfo.disPlayType;
                } else if (adInfo.placeName.equals("calendarAdsList")) {
                    info.calendarAdsList = adInfo.ads;
                    info.calendarAdsDisplayType = adInfo.disPlayType;
                } else if (adInfo.placeName.equals("myAdsNewList")) {
                    info.myAdsNewList = adInfo.ads;
                    info.myAdsNewDisplayType = adInfo.disPlayType;
                } else if (adInfo.placeName.equals("calendarLayoutAdsList")) {
                    info.calendarLayoutAdsList = adInfo.ads;
                    info.calendarLayoutAdsDisplayType = adInfo.disPlayType;
                } else if (adInfo.placeName.equals("calendarEventAdsList")) {
                    info.calendarEventAdsList = adInfo.ads;
                    info.calendarEventAdsDisplayType = adInfo.disPlayType;
                } else if (adInfo.placeName.equals("sendSuccAds")) {
                    info.sendResultAdsList = adInfo.ads;
                    info.sendResultAdsDisplayType = adInfo.disPlayType;
                } else if (adInfo.placeName.equals("publicBarAds")) {
                    info.publicBarAdsList = adInfo.ads;
                    info.publicBarAdsDisplayType = adInfo.disPlayType;
                } else if (adInfo.placeName.equals("messageStreamAds")) {
                    info.messageStreamAds = adInfo.ads;
                    info.messageStreamAdsDisplayType = 1;
                } else if (adInfo.placeName.equals("appStartList")) {
                    info.appStartAds = adInfo.ads;
                }
            }
        }
    }

    private String toJson(ArrayList<ActivityInfo.ActivityData> list) {
        Gson parser = new Gson();
        return parser.toJson(list);
    }

    /**
     * Returns null when parsing throws, yields null or gives an empty list, so a caller gets
     * either a non-empty list or null.
     */
    private static ArrayList<ActivityInfo.ActivityData> parseActivities(String json) {
        Gson parser = new Gson();
        try {
            ArrayList<ActivityInfo.ActivityData> activityList = parser
                    .fromJson(json, new TypeToken<ArrayList<ActivityInfo.ActivityData>>() {
                    }.getType());
            if (activityList != null && activityList.size() > 0)
                return activityList;
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Returns 1 when no version has been stored.
     */
    public static int getDataVersion(String key) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        int version = 1;
        synchronized (sp) {
            sp.edit();
            version = sp.getInt(key + "_data_version", 1);
        }
        return version;
    }

    public static void setDataVersion(String key, int version) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key + "_data_version", version);
            editor.commit();
        }
    }

    /**
     * The key is prefix + place name + account suffix + "_" + app version. For example, prefix
     * "MyAdActivityInfo_", place "MarketingActivity" and is189 false give
     * "MyAdActivityInfo_MarketingActivity_other_" followed by the version. Because the version is
     * part of the key, values saved under a different app version are not found.
     */
    public static void saveActivityJson(String key, String placeName, String json, boolean is189, String email) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putString(key + placeName + buildKeySuffix(is189, email) + "_" + CommonUtils.getAppVersion(K9.app), json);
            editor.commit();
        }
    }

    /**
     * The suffix comes after "displaytype_" and itself starts with "_", so the shared key reads
     * "...MarketingActivitydisplaytype__other_" plus the version. getDisplayType builds the same
     * key and returns 0 when nothing is stored.
     */
    public static void saveDisplayType(String key, String placeName, int displaytype, boolean is189, String email) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key + placeName + "displaytype_" + buildKeySuffix(is189, email) + "_" + CommonUtils.getAppVersion(K9.app), displaytype);
            editor.commit();
        }
    }

    public static int getDisplayType(String key, String placeName, boolean is189, String email) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            return sp.getInt(key + placeName + "displaytype_" + buildKeySuffix(is189, email) + "_" + CommonUtils.getAppVersion(K9.app), 0);
        }
    }

    /**
     * Any exception while writing is swallowed, so the callers in doInBackground's catch blocks do
     * not throw again.
     */
    public static void saveLastTime(String key, long time, boolean is189, String email) {
        try {
            SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
            synchronized (sp) {
                SharedPreferences.Editor editor = sp.edit();
                editor.putLong("ActivityState_lastTime_" + key + buildKeySuffix(is189, email) + "_" + CommonUtils.getAppVersion(K9.app), time);
                editor.commit();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Returns 0 when nothing is stored, as after a fresh install or an app version change, and
     * isIntervalElapsed treats that as elapsed.
     */
    public static long getLastTime(String key, boolean is189, String email) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            return sp.getLong("ActivityState_lastTime_" + key + buildKeySuffix(is189, email) + "_" + CommonUtils.getAppVersion(K9.app), 0);
        }
    }

    /**
     * Example: with interval 600000 and the last request at 1,000,000 ms, the interval counts as
     * elapsed once now reaches 1,600,000, or whenever now is below 1,000,000.
     */
    public static boolean isIntervalElapsed(String key, boolean is189, String email, int interval) {
        long now = System.currentTimeMillis();
        long lastTime = getLastTime(key, is189, email);
        return now - lastTime >= interval || now < lastTime;//当前时间小于上次时间时也视为已到期
    }

    /**
     * The index and shown flags are keyed by prefix, place and app version only, not by account.
     * The index defaults to 0.
     */
    public static int getAdIndex(String key, String placeName) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            return sp.getInt(key + placeName + "adIndex_" + CommonUtils.getAppVersion(K9.app), 0);
        }
    }

    public static void setAdIndex(String key, String placeName, int index) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt(key + placeName + "adIndex_" + CommonUtils.getAppVersion(K9.app), index);
            editor.commit();
        }
    }

    /**
     * Defaults to true, so a place with no stored flag counts as shown.
     */
    public static boolean isAdShown(String key, String placeName) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            return sp.getBoolean(key + placeName + "adshow_" + CommonUtils.getAppVersion(K9.app), true);
        }
    }

    public static void setAdShown(String key, String placeName, boolean isshow) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean(key + placeName + "adshow_" + CommonUtils.getAppVersion(K9.app), isshow);
            editor.commit();
        }
    }

    /**
     * The key ends with the id itself, so each deleted id of a place gets its own entry and
     * several ids can be marked.
     */
    public static void saveDeleteId(String key, int deleteId, boolean is189, String email) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            SharedPreferences.Editor editor = sp.edit();
            editor.putInt("ActivityInfo_Delete_Id_" + key + buildKeySuffix(is189, email) + "_" + deleteId, deleteId);
            editor.commit();
        }
    }

    /**
     * Returns the id when it was marked deleted and -1 otherwise. loadBillActivities compares this
     * result with the item's id.
     */
    public static int getDeletedId(String key, int id, boolean is189, String email) {
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        synchronized (sp) {
            return sp.getInt("ActivityInfo_Delete_Id_" + key + buildKeySuffix(is189, email) + "_" + id, -1);
        }
    }

    /**
     * Must be called before the task runs, or the bill step is skipped.
     */
    public void setCurrentAccount(com.fsck.k9.Account currentAccount) {
        this.currentAccount = currentAccount;
    }

    /**
     * Example: is189 true gives "_" followed by the email, while is189 false gives "_other"
     * whatever email is passed.
     */
    private static String buildKeySuffix(boolean is189, String email) {
        return is189 ? ("_" + email) : "_other";
    }

    /**
     * Clears the bill red-dot flag and the show time, both in the static fields of Mail189App and
     * in the app preferences. Only when is189 is false, the first stored bill item for the email
     * under the 189-keyed slot is recorded as deleted, so later loads skip it.
     */
    public static void clearBillState(Context context, String email, final boolean is189) {
        Mail189App.showBillInvoiceRedicon = false;
        Preferences.getPreferences(context).getSharedPreferences().edit().putBoolean("isShowBillInvoierRedicon", false).commit();
        Mail189App.showBillTime = 0;
        Preferences.getPreferences(context).getSharedPreferences().edit().putLong("showBillTime", 0).commit();

        if (!is189) {
            ArrayList<ActivityInfo.ActivityData> list = loadBillActivities("BillActivityInfo_", "BillActivity", true, email);
            if (list != null && list.size() > 0) {
                saveDeleteId("BillActivity", list.get(0).id, true, email);
            }
        }
    }

    /**
     * Never returns null: a missing or empty JSON string, or a failed parse, gives an empty list.
     * Deleted marks are looked up by placeName, not by key, so saveDeleteId must be given the
     * place name, as clearBillState does with "BillActivity".
     */
    public static ArrayList<ActivityInfo.ActivityData> loadBillActivities(String key, String placeName, boolean is189, String email) {
        ArrayList<ActivityInfo.ActivityData> aList = new ArrayList<ActivityInfo.ActivityData>();
        SharedPreferences sp = K9.app.getSharedPreferences("REPORT_INFO", Context.MODE_PRIVATE);
        String json = null;
        synchronized (sp) {
            json = sp.getString(key + placeName + buildKeySuffix(is189, email) + "_" + CommonUtils.getAppVersion(K9.app), null);
        }
        if (!TextUtils.isEmpty(json)) {
            ArrayList<ActivityInfo.ActivityData> activityList = parseActivities(json);
            if (activityList != null && activityList.size() > 0) {
                for (ActivityInfo.ActivityData data : activityList) {
                    int deletedId = AdActivityTask.getDeletedId(placeName, data.id, is189, email);
                    // 是否已经删除
                    if (data != null && data.id == deletedId) {
                    } else
                        aList.add(data);
                }
            }
        }
        return aList;
    }

    /** The stored activities of a place, without deleted ones; never null. */
    public static ArrayList<ActivityInfo.ActivityData> loadActivityData(String key, String placeName, boolean is189, String email) {
        return loadBillActivities(key, placeName, is189, email);
    }

    /** Whether the user closed the advert of the place. */
    public static boolean isAdvertClosed(String placeName) {
        // Reads the shown flag under the prefix "AdvertClosed_". With no flag stored, isAdShown
        // gives true, so the place counts as not closed.
        return !isAdShown("AdvertClosed_", placeName);
    }
}
