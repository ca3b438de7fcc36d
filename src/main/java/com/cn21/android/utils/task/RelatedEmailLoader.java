/*
 * Fetches or submits related email addresses for an account through the mail API and reports the
 * outcome to a RelatedEmailCallback. Each public method stores the callback, the account and a
 * mode number on the single shared instance, then queues a RelatedEmailTask on a single-thread
 * executor; the task reads those fields when it runs, not when it is queued. Mode 1 lists related
 * emails, mode 2 looks them up by an address and mode 3 submits a user email. On success in modes
 * 1 and 2 the callback gets a list that starts with the current account's email followed by the
 * server's entries.
 */
package com.cn21.android.utils.task;

import android.content.Context;
import android.text.TextUtils;

import app.task.BackgroundTask;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.LoginGuideInfo;
import com.cyrovio.mailapp.mailapi.data.RelatedEmailInfo;
import com.fsck.k9.Account;
import com.fsck.k9.Preferences;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RelatedEmailLoader {
    private static RelatedEmailLoader instance;
    private Context context;
    private ExecutorService executor;
    private RelatedEmailCallback callback;

    private Account account;
    private String relatedEmail;
    private String userEmail; 
    /**
     * Selects which API call the task makes; any value other than 1, 2 or 3 leaves the result
     * null, reported as -1.
     */
    private int mode;
    /**
     * Static and reused: buildGuideList clears and refills it on every success, so a list handed
     * to an earlier callback changes as well.
     */
    public static ArrayList<LoginGuideInfo> guideList = new ArrayList<LoginGuideInfo>();

    private RelatedEmailLoader(Context ctx) {
        context = ctx;
    }

    /**
     * Only the context from the first call is kept; later contexts are ignored.
     */
    public static RelatedEmailLoader getInstance(Context ctx) {
        if (instance == null) {
            instance = new RelatedEmailLoader(ctx);
        }
        return instance;
    }

    public void fetchDefault(RelatedEmailCallback callback) {
        this.callback = callback;
        this.account = AccountUtils.getCurrentAccount(context);
        this.mode = 1;
        execute();
    }

    /** Mode 1 for the account with this UUID; the current account when the UUID is unknown. */
    public void load(String accountUuid, RelatedEmailCallback callback) {
        this.callback = callback;
        Account byUuid = Preferences.getPreferences(context).getAccount(accountUuid);
        this.account = byUuid != null ? byUuid : AccountUtils.getCurrentAccount(context);
        this.mode = 1;
        execute();
    }

    public void fetchByAddress(String address, RelatedEmailCallback callback) {
        this.callback = callback;
        this.account = AccountUtils.getCurrentAccount(context);
        this.mode = 2;
        this.relatedEmail = address;
        execute();
    }
    
    public void fetchByEmail(String address, RelatedEmailCallback callback){
    	this.callback = callback;
        this.account = AccountUtils.getCurrentAccount(context);
        this.mode = 3;
        this.userEmail = address;
        execute();
    }

    /**
     * Because the task reads the shared fields when it runs, a call made before an earlier task
     * has run also changes what that earlier task uses.
     */
    private void execute() {
        RelatedEmailTask task = new RelatedEmailTask();
        task.executeOnExecutor(getExecutor());
    }

    private synchronized Executor getExecutor() {
        ExecutorService executorRef;
        if (executor != null) {
            executorRef = executor;
        } else {
            executorRef = Executors.newFixedThreadPool(1);
            executor = executorRef;
        }

        return executorRef;
    }

    public interface RelatedEmailCallback {
        public void onRelatedLoaded(int errorcode, ArrayList<LoginGuideInfo> guideList);
    }

    private class RelatedEmailTask extends BackgroundTask<Void, Void, RelatedEmailInfo> {

        @Override
        protected RelatedEmailInfo doInBackground(Void... params) {
            RelatedEmailInfo info = null;
            // No account means no request; onPostExecute then reports -1.
            if (account == null) {
                return null;
            }
            try {
                MailApiClient client = MailApiClient.getInstance(account.getEmail(), CommonUtils.getAccountUserName(account));
                if (mode == 1) {
                    info = client.getRelatedEmails();
                } else if (mode == 2) {
                    // An empty address sends nothing and the null result is reported as -1.
                    if (!TextUtils.isEmpty(relatedEmail)) {
                        info = client.getRelatedEmailsByAddress(relatedEmail);
                    }
                } else if(mode == 3){
                	if (!TextUtils.isEmpty(userEmail)) {
		               info = client.submitRelatedEmail(userEmail);
	                }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return info;
        }

        @Override
        protected void onPostExecute(RelatedEmailInfo result) {
            super.onPostExecute(result);
            
            // With no callback the result is dropped and the guide list is left unchanged.
            if(callback == null){
            	return;
            }
            
            if (result == null) {
                callback.onRelatedLoaded(-1, null);
                return;
            }
            // A nonzero server error code is reported as -1 without a list.
            if (result.errorCode != 0) {
                callback.onRelatedLoaded(-1, null);
                return;
            }
            
            if (mode == 1 || mode == 2) {
                List<String> relatedList = result.relatedList;
                // An empty or missing list counts as failure, so 0 always comes with at least one
                // related address.
                if (relatedList == null || relatedList.size() <= 0) {
                    callback.onRelatedLoaded(-1, null);
                } else {
                    callback.onRelatedLoaded(0, buildGuideList(result.relatedList));
                }
            } else if (mode == 3) {
            	// A successful submit reports 0 with a null list; nothing else in the result is
            	// used.
            	callback.onRelatedLoaded(0, null);
            }
        }

        private ArrayList<LoginGuideInfo> buildGuideList(List<String> list) {
            // Cleared before refilling so entries from an earlier load do not remain.
            if (guideList.size() > 0) {
                guideList.clear();
            }
            LoginGuideInfo defaultInfo = new LoginGuideInfo();
            // The current account always comes first, e.g. related ["a@x", "b@y"] yields three
            // entries: the current email, "a@x", then "b@y".
            defaultInfo.email = AccountUtils.getCurrentAccount(context).getEmail();
            guideList.add(defaultInfo);
            for (String it : list) {
                LoginGuideInfo info = new LoginGuideInfo();
                info.email = it;
                guideList.add(info);
            }
            return guideList;
        }
    }
}
