/*
 * Moves one account's business entry lists and their cards between the server, reached through
 * MailApiClient, and that account's BusinessStore database. A full sync marks existing rows dirty,
 * saves the rows the server returned, then deletes dirty rows. The local get methods and
 * fetchBusinessMenu only read the database.
 */
package com.cyrovio.mailapp.business;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.cyrovio.mailapp.businessvo.db.BusinessStore;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.BusinessCardMailInfo;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo;
import com.cyrovio.mailapp.mailapi.data.BusinessMenuInfo;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

public class BusinessVoSyncer {

    private boolean loggingEnabled = false;

    private BusinessStore businessVoDb = null;
    private Account account = null;

    public BusinessVoSyncer(Context context, Account account) {
        this.account = account;
        this.businessVoDb = new BusinessStore(context, account);
    }

    private void logDebug(String message) {
        if (loggingEnabled)
            Log.d("business_vo_test", message);
    }

    public List<BusinessListInfo.BusinessVo> getLocalBusinessVos() {
        logDebug("获取数据库服务号信息");
        return businessVoDb.loadBusinessList();
    }

    /**
     * Throws IOException before touching the database, so a failed request leaves local rows as
     * they were. The message is the server's desc, or a fixed text when info is null or desc is
     * empty. The return value comes from saveBusinessList, not info.serviceList.
     */
    public List<BusinessListInfo.BusinessVo> syncBusinessVos() throws CancellationException, IOException {
        logDebug("开始检查服务器上的企业号信息");

        BusinessListInfo info = MailApiClient.getInstance(account.getEmail(), CommonUtils.getAccountUserName(account)).getBusinessList("2");
        if (info == null || info.code != 0) {
            throw new IOException(info == null || TextUtils.isEmpty(info.desc) ? "服务号信息获取异常" : info.desc);
        }

        logDebug("将所有本地同步过的企业号记录做一下标记dirty = 1");
        businessVoDb.markAllDirty();

        logDebug("插入更新服务器获取到的企业号信息");
        List<BusinessListInfo.BusinessVo> list = businessVoDb.saveBusinessList(info.serviceList);

        logDebug("删除所有在服务端中已被删除但本地仍存在的企业号");
        businessVoDb.deleteDirtyBusinessList();

        return list;
    }

    public List<BusinessCardMailInfo.CardMailInfo> getLocalBusinessCards(String businessId) {
        logDebug("获取数据库企业卡片信息");
        return businessVoDb.loadCardMailInfos(businessId);
    }

    /**
     * Dirty marking and deletion run only when start <= 0, so a later page, such as start 20, only
     * adds or updates rows and keeps earlier pages. A null or failed response changes nothing and
     * returns null. A successful response with an empty cards array still runs the database steps
     * and also returns null.
     */
    public List<BusinessCardMailInfo.CardMailInfo> syncBusinessCards(String businessId, boolean isRefresh, int start, int limit) throws CancellationException, IOException {
        logDebug("开始检查服务器上的服务号卡片信息");
        BusinessCardMailInfo info = MailApiClient.getInstance(account.getEmail(), CommonUtils.getAccountUserName(account)).getBusinessCards(start, limit, businessId, isRefresh);

        if (info != null && info.code == 0 && info.cards != null) {

            logDebug("将所有本地同步过的服务号卡片记录做一下标记dirty = 1");
            if (start <= 0) {
                businessVoDb.markCardDirty(businessId);
            }

            logDebug("插入更新服务器获取到的服务号卡片信息");
            businessVoDb.saveCardMailInfos(businessId, info.cards);

            logDebug("删除所有在服务端中已被删除但本地仍存在的服务号卡片");
            if (start <= 0) {
                businessVoDb.deleteDirtyCards(businessId);
            }

            if (isRefresh) {
                logDebug("更新服务号关注状态");
                businessVoDb.setAttention(businessId);
            }
        }
        List<BusinessCardMailInfo.CardMailInfo> datas = null;
        if (info!=null && info.cards!=null && info.cards.length > 0) {
            datas=Arrays.asList(info.cards);
        }
        return datas;
    }

    /**
     * Makes no server request and reads the stored menu only; the result is null when
     * loadBusinessMenu finds nothing.
     */
    public List<BusinessMenuInfo.BusinessMenuTable> fetchBusinessMenu(String businessId) throws IOException {
        logDebug("获取服务号菜单信息");
        BusinessMenuInfo info = businessVoDb.loadBusinessMenu(businessId);
        return info != null ? info.businessMenuList : null;
    }

    public void removeBusinessVos(List<String> dbIds) {
        businessVoDb.deleteCardsByMessageIds(dbIds);
    }
}
