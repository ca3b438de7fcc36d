/*
 * Keeps an in-memory cache of each account's business entries (BusinessVo), answers lookups
 * against it, and starts the background tasks that fetch lists, menus and cards. Only the
 * onSuccess callbacks of loadBusinessVoList and requestSyncBusinessVo write businessMap. Each puts
 * a non-empty list under the account's email or removes that account's entry. Every lookup reads
 * the same map, so lookups for an account find nothing until one of those callbacks has run for
 * it. Both requestSync methods share one single-thread executor and store their submission time in
 * the BUSINESS_INFO preferences, which getLastSyncTime reads back.
 */
package com.cyrovio.mailapp.business;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.cyrovio.mailapp.businesscard.GetBusinessCardsTask;
import com.cyrovio.mailapp.businesscard.GetBusinessListTask;
import com.cyrovio.mailapp.businesscard.GetBusinessVoMenusTask;
import com.cyrovio.mailapp.mailapi.data.BusinessCardMailInfo;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo;
import com.cyrovio.mailapp.mailapi.data.BusinessMenuInfo;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

// 服务号信息的缓存与同步
public class BusinessVoCenter {

    private static BusinessVoCenter mInstance = null;
    private boolean loggingEnabled = false;
    /**
     * Created on first use by getExecutor. It has a single thread, so tasks sent through
     * executeOnExecutor run one after another in submission order.
     */
    private ExecutorService executor = null;

    /**
     * Writes key entries by account.getEmail(), and readers pass that same string as gdm. An account has
     * an entry only after a sync returned a non-empty list.
     */
    private HashMap<String, List<BusinessListInfo.BusinessVo>> businessMap = new HashMap<>();

    private BusinessVoCenter() {
    }

    /**
     * The instance is created on the first call, and later calls return the same object. As a
     * result, businessMap and the executor are shared by every caller.
     */
    public static BusinessVoCenter getInstance() {
        if (mInstance == null) {
            mInstance = new BusinessVoCenter();
        }
        return mInstance;
    }

    /**
     * Reads the value saveLastSyncTime stored under the same key, which joins the action, a fixed
     * prefix, gdm and the app version name. For example, action "bo_sync_acion" and gdm "user"
     * give "bo_sync_acion_business_get_lastTime_user_" followed by the version name. The result is
     * 0 when nothing was saved, including after the version name changes.
     */
    public long getLastSyncTime(String gdm, String acion) {
        Context context = K9.app;
        SharedPreferences preferences = context.getSharedPreferences("BUSINESS_INFO", Context.MODE_PRIVATE);
        // Locks the same preferences object that saveLastSyncTime locks, so a read cannot run in
        // the middle of its edit and commit.
        synchronized (preferences) {
            return preferences.getLong(acion + "_" + "business_get_lastTime_" + gdm + "_" + CommonUtils.getVersionName(context), 0);
        }
    }

    /**
     * 判断是否服务号
     */
    public boolean isEmailInAccount(String gdm, String email) {
        // The result is false for an empty email, for an account with no cached list, and when no
        // entry lists the email. Any exception is swallowed and also gives false.
        boolean isIn = false;
        if (TextUtils.isEmpty(email))
            return isIn;
        try {
            List<BusinessListInfo.BusinessVo> datas = getBusinessVoList(gdm);
            isIn = containsEmail(datas, email);
        }catch (Exception e){

        }
        return isIn;
    }


    /**
     * Scans the account's cached list in order for an exact id match. It returns null when the
     * account has no entry or no id matches, and also when an exception is swallowed.
     */
    public BusinessListInfo.BusinessVo findBusinessVoById(String gdm, String businessId) {
        try {
            List<BusinessListInfo.BusinessVo> datas = businessMap.get(gdm);
            if (datas != null) {
                for (BusinessListInfo.BusinessVo item : datas) {
                    if (item.id.equals(businessId)){
                        return item;
                    }
                }
            }
        }catch (Exception e){

        }

        return null;
    }

    /**
     * Uses the same scan as findBusinessVoById but returns the entry's mailCount. A result of 0
     * covers an unknown account, an unknown id and a real count of zero alike.
     */
    public int getMailCount(String gdm, String businessId) {
        try {
            List<BusinessListInfo.BusinessVo> datas = businessMap.get(gdm);
            if (datas != null) {
                for (BusinessListInfo.BusinessVo item : datas) {
                    if (item.id.equals(businessId)){
                        return item.mailCount;
                    }
                }
            }
        }catch (Exception e){

        }

        return 0;
    }

    /**
     * Keeps entries whose text contains keyword as a case-sensitive substring, in list order; for
     * example, "Bank" matches "My Bank" but not "my bank". Entries with empty text are skipped. An
     * empty keyword or no cached list gives an empty list, never null.
     */
    public List<BusinessListInfo.BusinessVo> searchBusinessVos(String gdm, String keyword) {
        List<BusinessListInfo.BusinessVo> result = new ArrayList<>();
        if (TextUtils.isEmpty(keyword))
            return result;

        try {
            List<BusinessListInfo.BusinessVo> businesss = getBusinessVoList(gdm);
            if (businesss != null && businesss.size() > 0) {
                for (BusinessListInfo.BusinessVo businessVo : businesss) {
                    String name = businessVo.text;
                    if (!TextUtils.isEmpty(name)) {
                        if (name.contains(keyword))
                            result.add(businessVo);
                    }
                }
            }
        }catch (Exception e){

        }


        return result;

    }

    /**
     * Synchronized so that two first calls cannot create two pools. Only the two requestSync
     * methods submit here; the load methods call execute() on their tasks instead.
     */
    private synchronized Executor getExecutor() {
        if (executor == null) {
            executor = Executors.newFixedThreadPool(1);
        }
        return executor;
    }


    /**
     * While loggingEnabled is false, nothing is logged.
     */
    private void logDebug(String message) {
        if (loggingEnabled)
            Log.d("business_vo_test", message);
    }

    /**
     * Starts a list load with no listener for each account for which AccountUtils.is189Account
     * returns true. The only effect is refreshing businessMap. It goes through loadBusinessVoList,
     * so no sync time is saved.
     */
    public void syncAllAccounts(Context gCtx) {
        Account[] accounts = Preferences.getPreferences(gCtx).getAccounts();
        if (accounts != null && accounts.length > 0) {
            for (Account account : accounts) {
                if (AccountUtils.is189Account(account)) {
                    this.loadBusinessVoList(account, null);
                }
            }
        }
    }

    /**
     * Runs GetBusinessListTask with true as its second argument on the shared executor. The
     * callback replaces the account's cache entry with a non-empty result or removes it on a null
     * or empty one, then forwards to listener. On error the cache is left unchanged.
     */
    public void requestSyncBusinessVo(Account account, ResultCallback<BusinessListInfo.BusinessVo> listener) {
        new GetBusinessListTask(account, true, new ResultCallback<BusinessListInfo.BusinessVo>() {
            @Override
            public void onSuccess(List<BusinessListInfo.BusinessVo> datas, boolean fromServer) {
                if (datas != null && datas.size() > 0) {
                    logDebug(account.getEmail()+" requestSynBusinessVo mBusinessMap put datas.size() : " + datas.size());
                    businessMap.put(account.getEmail(), datas);
                } else {
                    logDebug(account.getEmail()+" requestSynBusinessVo mBusinessMap remove");
                    businessMap.remove(account.getEmail());
                }
                if (listener != null)
                    listener.onSuccess(datas, fromServer);
            }

            @Override
            public void onError(Exception exception) {
                if (listener != null)
                    listener.onError(exception);
            }
        }).executeOnExecutor(getExecutor(), new Void[]{});
        // The time is saved as soon as the task is submitted, before it finishes and whether or
        // not it later succeeds.
        saveLastSyncTime(System.currentTimeMillis(), account.getEmail(), "bo_sync_acion");
    }

    /**
     * Results and errors go straight to listener without touching businessMap; with a null
     * listener they are dropped.
     */
    public void loadBusinessMenu(Account account, String businessId, ResultCallback<BusinessMenuInfo.BusinessMenuTable> listener) {
        new GetBusinessVoMenusTask(account, businessId, new ResultCallback<BusinessMenuInfo.BusinessMenuTable>() {
            @Override
            public void onSuccess(List<BusinessMenuInfo.BusinessMenuTable> datas, boolean fromServer) {
                if (listener != null)
                    listener.onSuccess(datas, fromServer);
            }

            @Override
            public void onError(Exception exception) {
                if (listener != null)
                    listener.onError(exception);
            }
        }).execute();
    }

    /**
     * Updates the cache exactly as requestSyncBusinessVo does. The differences are that the task
     * gets false as its second argument, it runs through execute() rather than the shared
     * executor, and no sync time is saved.
     */
    public void loadBusinessVoList(Account account, ResultCallback<BusinessListInfo.BusinessVo> listener) {
        new GetBusinessListTask(account, false, new ResultCallback<BusinessListInfo.BusinessVo>() {
            @Override
            public void onSuccess(List<BusinessListInfo.BusinessVo> datas, boolean fromServer) {
                if (datas != null && datas.size() > 0) {
                    logDebug(account.getEmail()+" loadBusinessVoList mBusinessMap put datas.size() : " + datas.size());
                    businessMap.put(account.getEmail(), datas);
                } else {
                    logDebug(account.getEmail()+" loadBusinessVoList mBusinessMap remove");
                    businessMap.remove(account.getEmail());
                }
                if (listener != null)
                    listener.onSuccess(datas, fromServer);
            }

            @Override
            public void onError(Exception exception) {
                if (listener != null)
                    listener.onError(exception);
            }
        }).execute();
    }

    /**
     * Returns the first entry, in list order, whose businessEmailTableList holds email compared
     * ignoring case. Entries with a null table list are skipped. The result is null for an empty
     * email, an account with no cached list, or no match.
     */
    public BusinessListInfo.BusinessVo findBusinessVoByEmail(String gdm, String email) {
        try {
            List<BusinessListInfo.BusinessVo> datas = getBusinessVoList(gdm);
            if (datas != null && datas.size() > 0) {
                for (BusinessListInfo.BusinessVo item : datas) {
                    if (item.businessEmailTableList != null)
                    for (BusinessListInfo.BusinessEmailTable emailTable : item.businessEmailTableList) {
                        if (!TextUtils.isEmpty(email) && email.equalsIgnoreCase(emailTable.email)) {
                            return item;
                        }
                    }
                }
            }
        }catch (Exception e){

        }

        return null;
    }

    /**
     * Passes false, false, 0, 0 where requestSyncBusinessCards passes true, isRefresh, startIndex
     * and limit. It runs through execute() and saves no sync time. The listener goes to the task
     * unwrapped, so businessMap is never touched.
     */
    public void loadBusinessCards(Account account, String businessId, ResultCallback<BusinessCardMailInfo.CardMailInfo> listener) {
        new GetBusinessCardsTask(account, businessId, false, false, 0, 0, listener).execute();
    }

    /**
     * This logs on every call, unlike logDebug. Because it is queued on the single-thread
     * executor, it waits behind any pending requestSyncBusinessVo.
     */
    public void requestSyncBusinessCards(Account account, String businessId, boolean isRefresh, int startIndex, int limit, ResultCallback<BusinessCardMailInfo.CardMailInfo> listener) {
        Log.d("business_vo_test", "BusinessVoCenter requestSynBusinessCard");
        new GetBusinessCardsTask(account, businessId, true, isRefresh, startIndex, limit, listener).executeOnExecutor(getExecutor(), new Void[]{});
        saveLastSyncTime(System.currentTimeMillis(), account.getEmail(), "card_sync_acion");
    }

    /**
     * Builds the same key as getLastSyncTime, so a value is found only by a read with the same
     * action, gdm and version name. commit() writes before returning.
     */
    public void saveLastSyncTime(long time, String gdm, String acion) {
        Context context = K9.app;
        SharedPreferences preferences = context.getSharedPreferences("BUSINESS_INFO", Context.MODE_PRIVATE);
        synchronized (preferences) {
            SharedPreferences.Editor editor = preferences.edit();
            editor.putLong(acion + "_" + "business_get_lastTime_" + gdm + "_" + CommonUtils.getVersionName(context), time);
            editor.commit();
        }
    }


    /**
     * Returns the stored list object itself, or null when the account has no entry. Every caller
     * in this class checks for null before iterating.
     */
    public List<BusinessListInfo.BusinessVo> getBusinessVoList(String gdm) {
        List<BusinessListInfo.BusinessVo> list = new ArrayList<>();
        try {
            list = businessMap.get(gdm);
        }catch (Exception e){

        }

        return list;
    }

    /**
     * Returns true when any entry's businessEmailTableList has an email equal to email, ignoring
     * case differences. A null or empty list, an empty email or a swallowed exception gives false.
     */
    public boolean containsEmail (List<BusinessListInfo.BusinessVo> businesss, String email) {
        if (TextUtils.isEmpty(email))
            return false;

        try {
            if (businesss != null && businesss.size() > 0)
                for (BusinessListInfo.BusinessVo item : businesss) {
                    if (item.businessEmailTableList != null)
                        for (BusinessListInfo.BusinessEmailTable businessEmailTable : item.businessEmailTableList) {
                            if (!TextUtils.isEmpty(email) && email.equalsIgnoreCase(businessEmailTable.email))
                                return true;
                        }
                }
        }catch (Exception e){

        }

        return false;
    }

    /**
     * Looks the entry up through findBusinessVoByEmail, using accountName as the cache key. It
     * returns "" for an empty accountName or when nothing matches. When the matched entry's
     * logourl is null, that null is returned.
     */
    public String getLogoUrl(String accountName, String email) {
        if (TextUtils.isEmpty(accountName)) {
            return "";
        }
        String logoUrl = "";

        try {
            BusinessListInfo.BusinessVo businessVo = findBusinessVoByEmail(accountName, email);
            if (businessVo != null) {
                logoUrl = businessVo.logourl;
            }
        }catch (Exception e){

        }

        return logoUrl;
    }

    /**
     * Returns the first entry whose busLabelId equals labelId. It returns null when none matches
     * or the account has no cached list.
     */
    public BusinessListInfo.BusinessVo findBusinessVoByLabelId(String gdm, int labelId) {
        try {
            List<BusinessListInfo.BusinessVo> datas = getBusinessVoList(gdm);
            if (datas != null && datas.size() > 0) {
                for (BusinessListInfo.BusinessVo item : datas) {
                    if (labelId==item.busLabelId){
                        return item;
                    }
                }
            }
        }catch (Exception e){

        }

        return null;
    }
}
