package com.cn21.android.service;

import com.cyrovio.mailapp.mailapi.BaseMailApiClient;

import app.http.request.RequestBuilder;

import java.io.IOException;
import java.util.concurrent.CancellationException;

/**
 * Calls of the mail service's API (MailAPI) that the app's own services make (free SMS, feedback,
 * postcards): a form post signed with the account's access token, answered in JSON.
 */
public class MailServiceClient extends BaseMailApiClient {

    /** The common part of the answers: code 0 is success, msg tells why not. */
    public static class Answer {
        public int code = -1;
        public String msg;
    }

    public MailServiceClient(String account) {
        super(account);
    }

    /** Posts params (name, value pairs; a null value is left out) to the MailAPI path. */
    public synchronized <T> T post(String path, Class<T> type, Object... params) throws CancellationException, IOException {
        ensureToken();
        RequestBuilder req = setupRequestParam(1, baseUrl + path);
        addSignedHeaders(req, mailApiPath + path);
        for (int i = 0; i + 1 < params.length; i += 2) {
            if (params[i + 1] != null) {
                addFormParam(req, (String) params[i], String.valueOf(params[i + 1]));
            }
        }
        return executeRequestAs(req, type);
    }
}
