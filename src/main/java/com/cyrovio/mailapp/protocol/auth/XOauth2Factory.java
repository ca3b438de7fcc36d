package com.cyrovio.mailapp.protocol.auth;

import android.text.TextUtils;

import com.cn21.android.k9ext.provider.Plugin;
import com.cn21.android.k9ext.provider.PluginFactory;
import com.cn21.android.utils.CommonUtils;
import com.fsck.k9.Account;

import java.nio.charset.StandardCharsets;

/**
 * SASL XOAUTH2 for accounts signed in with OAuth (their stored credential is the access token).
 * The first process call yields the client's initial response; a second call means the server
 * answered with an error challenge, to which the client replies with an empty response.
 */
public class XOauth2Factory implements PluginFactory {
    @Override
    public Plugin create(Account account) {
        return new XOauth2(account.getEmail(), CommonUtils.getCredential(account));
    }

    private static final class XOauth2 implements Plugin {
        private final String user;
        private final String token;
        private boolean sent;

        XOauth2(String user, String token) {
            this.user = user;
            this.token = token;
        }

        @Override
        public String getName() {
            return "XOAUTH2";
        }

        @Override
        public boolean isReady() {
            return !TextUtils.isEmpty(user) && !TextUtils.isEmpty(token);
        }

        @Override
        public boolean isComplete() {
            return sent;
        }

        @Override
        public byte[] process(byte[] data) throws Exception {
            if (!isReady())
                throw new IllegalStateException("no OAuth token for " + user);
            if (sent)
                return new byte[0];
            sent = true;
            return ("user=" + user + "\u0001auth=Bearer " + token + "\u0001\u0001").getBytes(StandardCharsets.UTF_8);
        }
    }
}
