package com.cyrovio.mailapp.mailapi;

import com.cyrovio.mailapp.mailapi.data.MailParams;
import com.cyrovio.mailapp.mailapi.data.SociaEmaillinfo;
import com.fsck.k9.mail.Message;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Sending a composed message through MailAPI (the service sends it, no SMTP): prepare() sets up the
 * account's shared client with the account's token, send() hands the message over.
 */
public class MailApi {

    private MailApi() {
    }

    /** Sets up the account's shared MailAPI client; token may be null (app-signed sign-in). */
    public static MailApiClient prepare(String account, String token) {
        return MailApiClient.getInstance(account, token);
    }

    /** Sends the message; true when the service accepted it. */
    public static boolean send(String account, Message message) throws CancellationException, IOException {
        SociaEmaillinfo info = MailApiClient.getInstance(account).sendMail(new MailParams(message), false, false, 2);
        return info != null && info.errorCode == 0;
    }
}
