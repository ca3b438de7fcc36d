/*
 * Loads business card mail entries for one account and hands them to a callback from
 * doInBackground. In paged mode it asks BusinessVoSyncer to sync one page of the folder; otherwise
 * it reads only the cards already stored locally. The list goes to onSuccess together with the
 * paged flag, so the receiver can tell which mode produced it, and any exception goes to onError
 * instead.
 */
package com.cyrovio.mailapp.businesscard;

import android.util.Log;

import com.cyrovio.mailapp.business.BusinessVoSyncer;
import com.cyrovio.mailapp.business.ResultCallback;
import com.cyrovio.mailapp.mailapi.data.BusinessCardMailInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;

import java.util.List;

import app.task.BackgroundTask;

public class GetBusinessCardsTask extends BackgroundTask<Void, Void, Void> {

    private Account account;
    private boolean refresh;
    private String folder;
    private int pageIndex;
    private int pageSize;
    /**
     * May be null, in which case results and errors are dropped and only the stack trace is
     * printed.
     */
    private ResultCallback<BusinessCardMailInfo.CardMailInfo> callback;
    /**
     * Selects syncing a page (true) or reading local cards only (false); refresh, pageIndex and
     * pageSize are used only when this is true.
     */
    private boolean paged;
    
    public GetBusinessCardsTask(Account account,
                                String folder,
                                boolean paged,
                                boolean refresh,
                                int pageIndex,
                                int pageSize,
                                ResultCallback<BusinessCardMailInfo.CardMailInfo> callback) {
        this.account = account;
        this.folder = folder;
        this.refresh = refresh;
        this.pageIndex = pageIndex;
        this.pageSize = pageSize;
        this.paged = paged;
        this.callback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {

        Log.d("business_vo_test", "GetBusinessCardsTask doInBackground");
        try {
            BusinessVoSyncer syncer = new BusinessVoSyncer(K9.app, account);
            List<BusinessCardMailInfo.CardMailInfo> localCardMails = null;
            if (paged) {
                localCardMails = syncer.syncBusinessCards(folder, refresh, pageIndex, pageSize);
            } else {
                localCardMails = syncer.getLocalBusinessCards(folder);
            }

            if (callback != null) {
                Log.d("business_vo_test", "handleDataLoaded");
                callback.onSuccess(localCardMails, paged);
            }
        } catch (Exception e) {
            if (callback != null) {
                Log.d("business_vo_test", "handleDataFailed");
                callback.onError(e);
            }
            e.printStackTrace();
        }

        return null;
    }
}
