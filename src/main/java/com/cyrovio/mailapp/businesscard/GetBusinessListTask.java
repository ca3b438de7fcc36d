/*
 * Loads the business list for an account and delivers it to a callback from doInBackground. When
 * isSync is true it syncs through BusinessVoSyncer, otherwise it reads the local copy, and the
 * flag is echoed as the second argument of onSuccess. Any exception is passed to onError instead.
 */
package com.cyrovio.mailapp.businesscard;

import android.util.Log;

import com.cyrovio.mailapp.business.BusinessVoSyncer;
import com.cyrovio.mailapp.business.ResultCallback;
import com.cyrovio.mailapp.mailapi.data.BusinessListInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

import java.util.List;

import app.task.BackgroundTask;

public class GetBusinessListTask extends BackgroundTask<Void, Void, Void> {

    private Account account;
    private boolean isSync;
    private ResultCallback<BusinessListInfo.BusinessVo> callback;

    //true: 开启测试日志
    private boolean debug = false;

    private void logDebug(String msg) {
        if (debug) {
            Log.d("business_vo_test", msg);
        }
    }

    public GetBusinessListTask(Account account, boolean isSync,
                               ResultCallback<BusinessListInfo.BusinessVo> callback) {
        this.account = account;
        this.isSync = isSync;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // account must be non-null: getEmail runs before the try block, so a null account throws
        // here and the callback is never told.
        logDebug(account.getEmail() + " GetBusinessListTask doInBackground isSync : " + isSync);
        try {
            BusinessVoSyncer syncer = new BusinessVoSyncer(K9.app, account);
            List<BusinessListInfo.BusinessVo> localBusinessVos = null;
            // The isSync flag picks the data source and is also passed to onSuccess so the
            // receiver knows which one answered.
            if (isSync) {
                localBusinessVos = syncer.syncBusinessVos();
            } else {
                localBusinessVos = syncer.getLocalBusinessVos();
            }

            if (callback != null) {
                logDebug(account.getEmail() + " handleDataLoaded isSync : " + isSync);
                callback.onSuccess(localBusinessVos, isSync);
            }
        } catch (Exception e) {
            if (callback != null) {
                logDebug(account.getEmail() + " handleDataFailed isSync : " + isSync);
                callback.onError(e);
            }
            e.printStackTrace();
        }

        return null;
    }

}
