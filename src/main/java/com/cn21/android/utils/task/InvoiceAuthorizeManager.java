package com.cn21.android.utils.task;

import android.content.Context;

import com.cn21.android.utils.CommonUtils;
import com.cn21.app.SdkProvider;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.AuthorizeInvoiceSwitchInfo;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

/**
 * Keeps the invoice authorization switch in step with the mail service: queries it, or sends the
 * user's choice. The service's answer is stored in Mail189App.authorizeInvoiceSwitch and posted
 * on the SdkClient bus (onEventMainThread(AuthorizeInvoiceSwitchInfo)); a failed call posts nothing.
 */
public class InvoiceAuthorizeManager {

    private static InvoiceAuthorizeManager instance;

    public static synchronized InvoiceAuthorizeManager getInstance() {
        if (instance == null) {
            instance = new InvoiceAuthorizeManager();
        }
        return instance;
    }

    /** query true reads the switch; otherwise authorize is sent. */
    public void syncAuthorizeSwitch(Context context, final Account account, final boolean query, final boolean authorize) {
        if (account == null) {
            return;
        }
        final Context app = context.getApplicationContext();
        ((Mail189App) K9.app).getTaskExecutor().execute(new Runnable() {
            @Override
            public void run() {
                AuthorizeInvoiceSwitchInfo info;
                try {
                    MailApiClient client = MailApiClient.create(account.getEmail(), CommonUtils.getAccountUserName(account));
                    info = query ? client.getInvoiceAuthorize() : client.setInvoiceAuthorize(authorize);
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
                if (info == null || info.code != 0) {
                    return;
                }
                Mail189App.authorizeInvoiceSwitch = info.authorize;
                Mail189App.savePreferences(Preferences.getPreferences(app).getPreferences().edit());
                SdkProvider.get().post(info);
            }
        });
    }
}
