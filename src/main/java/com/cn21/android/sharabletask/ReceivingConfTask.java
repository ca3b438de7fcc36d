/*
 * Fetches the receiving configuration for each stored account that passes the AccountUtils type
 * check, and applies the returned receive method as that account's mode. The accounts come from
 * the app-wide Preferences, and each request is keyed by account UUID and user name.
 */
package com.cn21.android.sharabletask;

import android.util.Log;

import com.cyrovio.mailapp.MailAccount;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.ReceivingConfEntityInfo;
import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.util.concurrent.Executor;

public class ReceivingConfTask extends ExecutorSharableTask{

    public ReceivingConfTask(Executor executor) {
        super(executor);
    }

    @Override
    protected Object doInBackground() throws Exception {
        Log.d("receiving_test", "GetReceivingConfSharableTask");
        Account[] accounts = Preferences.getPreferences(K9.app).getAccounts();
        if (accounts != null && accounts.length > 0) {
            for (Account account : accounts) {
                // Each matching account is cast to MailAccount before setMode, so every account
                // that passes this check must be of that type.
                if (AccountUtils.is189Account((account))) {
                    Log.d("receiving_test", "GetReceivingConfSharableTask doTask account : "
                            + account.getUuid());
                    String userName = CommonUtils.getAccountUserName(account);
                    // There is no try here. An exception for one account stops the loop, leaves
                    // later accounts unchanged, and propagates out of doInBackground.
                    ReceivingConfEntityInfo receivingConfInfo = MailApiClient.getInstance(
                            account.getUuid(), userName).getReceivingConf();
                    // A nonzero errorCode or a null ret leaves the account's current mode as it
                    // is.
                    if (receivingConfInfo != null && receivingConfInfo.errorCode == 0
                            && receivingConfInfo.ret != null) {
                        Log.d("receiving_test", "GetReceivingConfSharableTask doTask account type ： "
                                + receivingConfInfo.ret.receiveMethod);
                       ((MailAccount)account).setMode(receivingConfInfo.ret.receiveMethod);
                    }
                }
            }

        }
        return null;
    }
}
