/*
 * Fetches the business menu tables for one menu code through BusinessVoSyncer and delivers them to
 * a callback from doInBackground. The list goes to onSuccess, or the exception goes to onError.
 */
package com.cyrovio.mailapp.businesscard;

import android.util.Log;

import com.cyrovio.mailapp.business.BusinessVoSyncer;
import com.cyrovio.mailapp.business.ResultCallback;
import com.cyrovio.mailapp.mailapi.data.BusinessMenuInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

import java.util.List;

import app.task.BackgroundTask;

public class GetBusinessVoMenusTask extends BackgroundTask<Void, Void, Void> {
    private Account account;
    private String menuCode;
    private ResultCallback<BusinessMenuInfo.BusinessMenuTable> callback;
    
    //true: 开启测试日志
    private boolean debug = false;
    
    private void logDebug(String msg) {
        if (debug) {
            Log.d("business_vo_test", msg);
        }
    }
    
    public GetBusinessVoMenusTask(Account account, String menuCode, ResultCallback<BusinessMenuInfo.BusinessMenuTable> callback) {
        this.account = account;
        this.menuCode = menuCode;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {

        // account must be non-null, since getEmail is called outside the try block.
        logDebug(account.getEmail() + " GetBusinessVoMenusTask doInBackground");
        try {
            BusinessVoSyncer syncer = new BusinessVoSyncer(K9.app, account);
            List<BusinessMenuInfo.BusinessMenuTable> localBusinessMenus = syncer.fetchBusinessMenu(menuCode);

            if (callback != null) {
                logDebug(account.getEmail() + " handleDataLoaded");
                // The second argument is always true here because this task has no local-only
                // mode.
                callback.onSuccess(localBusinessMenus, true);
            }
        } catch (Exception e) {
            if (callback != null) {
                logDebug(account.getEmail() + " handleDataFailed");
                callback.onError(e);
            }
            e.printStackTrace();
        }

        return null;
    }
}
