/*
 * Shows a server-side preview of one mail attachment inside a WebView. The static start method
 * packs the account uuid, part id, message id, internal date and subject into intent extras, and
 * onCreate reads them back into fields. onCreate then resolves the account, wires the action bar's
 * back view, configures the WebView and starts a PreviewLoadTask. The task shows a loading dialog,
 * asks MailApiClient for the preview on a background thread, and back on the main thread dismisses
 * the dialog. It then either loads the returned string as a URL or shows a failure toast and
 * closes the screen. Because the task reads webView and the message fields, configureWebView and
 * the extra parsing must come before the task is started.
 */
package com.cyrovio.mailapp.activity;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;

import app.task.CancelRegistry;
import app.task.AutoCancelTask;

import com.cn21.android.utils.CommonUtils;
import com.cyrovio.mailapp.IdRes;
import com.cyrovio.mailapp.LayoutIds;
import com.cyrovio.mailapp.Mail189App;
import com.cyrovio.mailapp.StringRes;
import com.cyrovio.mailapp.mailapi.MailApiClient;
import com.cyrovio.mailapp.mailapi.data.RetInfo;
import com.cyrovio.mailapp.mailapi.exception.MailApiException;
import com.cyrovio.mailapp.view.NavigationActionBar;
import com.fsck.k9.Account;
import com.fsck.k9.K9;
import com.fsck.k9.Preferences;

import java.io.IOException;
import java.util.concurrent.CancellationException;

public class AttachmentPreviewActivity extends K9Activity {


    WebView webView;
    String url;
    private Context activityContext;
    Dialog progressDialog;
    NavigationActionBar actionBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        activityContext = this;
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(LayoutIds.attachmentPreviewActivity);

        Intent it = getIntent();
        // Missing extras fall back to 0 for the date and part id and to null for the subject and
        // message id, and these values are passed to the server unchanged.
        internalDate = it.getLongExtra("attachment_internaldate", 0);
        subject = it.getStringExtra("attachment_subject");
        messageId = it.getStringExtra("attachment_messageid");
        partId = it.getIntExtra("attachment_partid", 0);
        String accountUuid = it.getStringExtra("account");
        // With no uuid in the intent the default account is used, so the screen can be opened
        // without naming an account.
        if (accountUuid != null) {
            account = Preferences.getPreferences(this).getAccount(accountUuid);
        } else {
            account = Preferences.getPreferences(this).getDefaultAccount();
        }

        actionBar = (NavigationActionBar) findViewById(IdRes.navigationActionBar);
        actionBar.setEditMode(true);
        actionBar.setTitle(getResources().getString(StringRes.attachmentPreviewTitle));
        // In edit mode the title view acts as the back control, and tapping it just closes this
        // screen.
        View barBackImage = actionBar.getEditTitleView();
        barBackImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AttachmentPreviewActivity.this.finish();
            }
        });

        configureWebView();

        // The task registers with this activity's cancel registry and runs on the app's shared
        // default executor; the null varargs are fine because doInBackground ignores its
        // arguments.
        new PreviewLoadTask(getCancelRegistry())
                .executeOnExecutor(((Mail189App) K9.app).getDefaultExecutor(), (Void[]) null);

    }

    private void configureWebView() {
        webView = (WebView) findViewById(IdRes.attachmentWebView);

        webView.setVerticalScrollBarEnabled(true);
        webView.setVerticalScrollbarOverlay(true);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.setHorizontalScrollBarEnabled(true);
        webView.setHorizontalScrollbarOverlay(true);
        WebSettings s = webView.getSettings();
        // Caching is turned off, so each preview URL is fetched again from the network.
        s.setCacheMode(WebSettings.LOAD_NO_CACHE);
        s.setSupportZoom(true);
        s.setJavaScriptEnabled(true);
        s.setLoadsImagesAutomatically(true);
        s.setRenderPriority(WebSettings.RenderPriority.HIGH);
        s.setBuiltInZoomControls(true);

        // A wide viewport with overview mode makes the page open zoomed out to the screen width,
        // and the zoom controls above let the user zoom back in.
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        // Local file access is disabled, and on API 16 and up file URLs also may not read other
        // files or other origins.
        s.setAllowFileAccess(false);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            s.setAllowFileAccessFromFileURLs(false);
            s.setAllowUniversalAccessFromFileURLs(false);
        }

        // SINGLE_COLUMN is used only when the parsed SDK level is above 7 and the K9 setting asks
        // for it. For example, API 8 with the setting on gives SINGLE_COLUMN, while API 8 with it
        // off, or API 7 with it on, gives NARROW_COLUMNS.
        if (Integer.parseInt(Build.VERSION.SDK) > 7 && K9.useSingleColumnLayout()) {
            s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.SINGLE_COLUMN);
        } else {
            s.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        }
    }

    /**
     * Dismisses the loading dialog made by showProgressDialog. It does nothing when no dialog was
     * created or the dialog is no longer showing.
     */
    public void initTimeFormat() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    /**
     * Filled from the intent in onCreate and read later on the background thread by
     * doInBackground.
     */
    Account account;
    private String messageId;
    int partId;
    long internalDate;
    String subject;

    /**
     * Loads the preview address for the current attachment. The result is the string from the
     * server, or null when the request fails.
     */
    class PreviewLoadTask extends AutoCancelTask<Void, Void, String> {

        public PreviewLoadTask(CancelRegistry cancelRegistry) {
            super(cancelRegistry);
            // Adding itself to the registry lets the activity's registry cancel this task.
            cancelRegistry.add(this);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            String userName = CommonUtils.getAccountUserName(account);
            // The client is built per request from the account's email address and the user name
            // that CommonUtils derives for it.
            MailApiClient mailApiClient = MailApiClient.create(
                    account.getEmail(), userName);
            try {
                RetInfo retInfo = mailApiClient.previewAttachment(messageId,
                        partId, internalDate, subject);

                // The ret field of the response is treated as the URL to display.
                return retInfo.ret;
            } catch (CancellationException e) {
                e.printStackTrace();
            } catch (MailApiException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Each of the three caught exceptions only logs its stack trace and falls through to
            // null, which onPostExecute treats as a failure.
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground, so the dialog is up for the whole
            // request.
            showProgressDialog(activityContext.getResources().getString(
                    StringRes.attachmentPreviewLoading));
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // The dialog is dismissed first so it goes away in both the success case and the
            // failure case.
            initTimeFormat();
            if (result != null) {
                url = result;
                webView.loadUrl(result);
            } else {
                // The toast uses the application context because the activity finishes right after
                // showing it.
                CommonUtils.showLongToast(getApplicationContext(),
                        activityContext.getResources().getString(StringRes.attachmentPreviewFailed));
                finish();
            }
        }

        @Override
        public void cancel() {
            super.cancel();
        }
    }

    /**
     * The extra keys here must match the ones onCreate reads, or the preview will be requested
     * with default values.
     */
    public static void start(final Context context, String accountUuid, int partId,
            String messageId, long internalDate, String subject) {

        Intent intent = new Intent(context, AttachmentPreviewActivity.class);
        intent.putExtra("account", accountUuid);
        intent.putExtra("attachment_partid", partId);
        intent.putExtra("attachment_internaldate", internalDate);
        intent.putExtra("attachment_subject", subject);
        intent.putExtra("attachment_messageid", messageId);

        context.startActivity(intent);

    }

    /**
     * The dialog is kept in a field so initTimeFormat can dismiss it later from the task.
     */
    public void showProgressDialog(String title) {
        progressDialog = DialogUtils.showLoadingDialog(this, title);
    }
}
