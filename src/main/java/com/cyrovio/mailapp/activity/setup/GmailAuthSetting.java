/*
 * Signs a user in to Gmail with OAuth 2.0. buildAuthUrl gives the sign-in page, and start
 * exchanges the returned code on a background thread. That exchange is two calls through request:
 * a form POST to the token endpoint, then a GET of the user info with the new access token as
 * bearer. The background result is an Object: an Object[] holding AuthInfo and UserInfo on
 * success, or an Integer status on failure, which onPostExecute sorts into onSuccess or onError. A
 * loading dialog covers the work, and cancelling it cancels the task.
 */
package com.cyrovio.mailapp.activity.setup;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Base64;

import app.task.AutoCancelTask;
import app.task.CancelRegistry;

import com.cn21.msclib.Helper;
import com.cyrovio.mailapp.activity.DialogUtils;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Gmail OAuth 2.0 for installed apps: the sign-in page returns a code to http://localhost, which
 * start() exchanges for tokens and the address of the user. Requests go through the HTTP proxy of
 * getProxyHost()/getProxyPort() when one is set. The client id and secret and the proxy come from
 * the app's key holder (Helper) under the names gmail.client_id, gmail.client_secret,
 * gmail.proxy_host and gmail.proxy_port.
 */
public class GmailAuthSetting {

    private static final String AUTH_URL = "https://accounts.google.com/o/oauth2/auth";
    private static final String TOKEN_URL = "https://oauth2.googleapis.com/token";
    private static final String USERINFO_URL = "https://www.googleapis.com/oauth2/v2/userinfo";
    private static final String REDIRECT_URI = "http://localhost";
    /**
     * The two scopes are separated by a space, which encode turns into "+" in the URL.
     */
    private static final String SCOPE = "https://mail.google.com/ email";

    public enum AuthType {
        /** Exchanges an authorization code from the sign-in page. */
        CODE
    }

    public static class AuthInfo {
        public String access_token;
        /**
         * optString gives an empty string when the token response has no refresh token.
         */
        public String refresh_token;
        /**
         * optLong gives 0 when expires_in is absent.
         */
        public long expires_in;
    }

    public static class UserInfo {
        public String email;
    }

    public interface AuthCallback {
        void onSuccess(AuthInfo info, UserInfo user);

        /** resultCode is the HTTP status, or -1 when no answer came. */
        void onError(int resultCode);

        void onCancel();
    }

    public static String getProxyHost() {
        return Helper.value("gmail.proxy_host");
    }

    /** 0 when no proxy port is set. */
    public static int getProxyPort() {
        try {
            // The value is trimmed before parsing, so " 8080" gives 8080; a non-numeric value
            // gives 0.
            return Integer.parseInt(Helper.value("gmail.proxy_port").trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public static String buildAuthUrl() {
        // access_type=offline with approval_prompt=force asks the server for a refresh token on
        // every sign-in. A null client id is encoded as an empty value.
        return AUTH_URL + "?response_type=code&access_type=offline&approval_prompt=force"
                + "&client_id=" + encode(Helper.value("gmail.client_id"))
                + "&redirect_uri=" + encode(REDIRECT_URI) + "&scope=" + encode(SCOPE);
    }

    public static String buildLoginHintUrl(String email) {
        // login_hint pre-fills the account on the sign-in page.
        return buildAuthUrl() + "&login_hint=" + encode(email);
    }

    /**
     * Shows a loading dialog with the given text while the code is exchanged; cancelling it stops
     * the request and reports onCancel. The callbacks run on the UI thread.
     */
    public static void start(Activity activity, CancelRegistry registry, final String code, String loadingText,
                             final AuthCallback callback, AuthType type, final String proxyUser, final String proxyPassword) {
        // The dialog is shown before the task starts and is dismissed in onPostExecute.
        final DialogUtils.LoadingDialog dialog = DialogUtils.showLoadingDialog(activity, loadingText);
        final AutoCancelTask<Void, Void, Object> task = new AutoCancelTask<Void, Void, Object>(registry) {
            @Override
            protected Object doInBackground(Void... params) {
                try {
                    // Every value is URL-encoded, and the redirect URI must match the one sent in
                    // buildAuthUrl.
                    String form = "grant_type=authorization_code&code=" + encode(code)
                            + "&client_id=" + encode(Helper.value("gmail.client_id"))
                            + "&client_secret=" + encode(Helper.value("gmail.client_secret"))
                            + "&redirect_uri=" + encode(REDIRECT_URI);
                    // getString throws when access_token is missing; the generic catch turns that
                    // into -1.
                    JSONObject token = new JSONObject(request(TOKEN_URL, form, null, proxyUser, proxyPassword));
                    AuthInfo info = new AuthInfo();
                    info.access_token = token.getString("access_token");
                    info.refresh_token = token.optString("refresh_token");
                    info.expires_in = token.optLong("expires_in");
                    UserInfo user = new UserInfo();
                    user.email = new JSONObject(request(USERINFO_URL, null, info.access_token, proxyUser, proxyPassword))
                            .getString("email");
                    // The array marks success; onPostExecute distinguishes it from an Integer by
                    // instanceof.
                    return new Object[]{info, user};
                } catch (HttpError e) {
                    // HttpError is caught before Exception, so a non-200 status reaches onError
                    // unchanged. Network and JSON failures become -1.
                    return e.status;
                } catch (Exception e) {
                    return -1;
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                // The dialog may already be gone, for example after a cancel.
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (result instanceof Object[]) {
                    callback.onSuccess((AuthInfo) ((Object[]) result)[0], (UserInfo) ((Object[]) result)[1]);
                } else {
                    // The Integer is unboxed into the status or -1.
                    callback.onError((Integer) result);
                }
            }
        };
        // The cancel listener is set after the task exists so that it can reference the task.
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface d) {
                task.cancel();
                callback.onCancel();
            }
        });
        task.execute();
    }

    private static class HttpError extends IOException {
        final int status;

        HttpError(int status) {
            super("HTTP " + status);
            this.status = status;
        }
    }

    /** POSTs form when given, else GETs; bearer is an access token for the Authorization header. */
    private static String request(String url, String form, String bearer, String proxyUser, String proxyPassword)
            throws IOException {
        // The proxy is chosen on each request from the current Helper values; an empty host means
        // a direct connection.
        String host = getProxyHost();
        Proxy proxy = TextUtils.isEmpty(host) ? Proxy.NO_PROXY
                : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(host, getProxyPort()));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
        try {
            // Proxy credentials are sent only through a proxy and only with a user name. A user
            // "u" with a null password sends Basic of "u:".
            if (proxy != Proxy.NO_PROXY && !TextUtils.isEmpty(proxyUser)) {
                String auth = proxyUser + ":" + (proxyPassword == null ? "" : proxyPassword);
                conn.setRequestProperty("Proxy-Authorization",
                        "Basic " + Base64.encodeToString(auth.getBytes("UTF-8"), Base64.NO_WRAP));
            }
            if (bearer != null) {
                conn.setRequestProperty("Authorization", "Bearer " + bearer);
            }
            if (form != null) {
                // setDoOutput makes HttpURLConnection send a POST with the form as its body.
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
            }
            // getResponseCode sends the request if it has not been sent yet.
            int status = conn.getResponseCode();
            // Any status other than 200, including other 2xx codes, is thrown as HttpError.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new HttpError(status);
            }
            return IOUtils.toString(conn.getInputStream(), "UTF-8");
        } finally {
            // The connection is disconnected in the finally block, on success and on every throw.
            conn.disconnect();
        }
    }

    private static String encode(String s) {
        try {
            // null is encoded as an empty string. UTF-8 is always supported, so the catch only
            // converts a checked exception.
            return URLEncoder.encode(s == null ? "" : s, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
