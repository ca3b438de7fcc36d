/*
 * Handles page events of the older login screen. When a load finishes, it hides the activity's
 * progress bar and turns the root layout white. Every link opens in this same view. A load error
 * or certificate error moves the view to the bundled error page.
 */
package cn.com.chinatelecom.account.lib;

import android.graphics.Color;
import android.net.http.SslError;
import android.view.View;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

/** Page events of the older login screen: hides the progress bar, shows the error page on failures. */
class AuthWebViewClient extends WebViewClient {

    private final AuthorizeActivity activity;
    private final LinearLayout root;

    AuthWebViewClient(AuthorizeActivity activity, LinearLayout root) {
        this.activity = activity;
        this.root = root;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        // The activity's progress bar may be null, so it is checked before it is hidden.
        if (activity.progressBar != null) {
            activity.progressBar.setVisibility(View.GONE);
        }
        root.setBackgroundColor(Color.WHITE);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // Loading the url here and returning true keeps each link inside this view, instead of
        // handing it to another app.
        view.loadUrl(url);
        return true;
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        showError(view);
    }

    @Override
    public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
        // cancel refuses to load the page whose certificate failed, and showError then puts the
        // error page in its place.
        handler.cancel();
        showError(view);
    }

    private void showError(WebView view) {
        String url = view.getUrl();
        // A failure on the error page itself does not load it again, so a broken error page cannot
        // loop.
        if (url == null || !url.contains("/error.html")) {
            view.loadUrl("file:///android_asset/ctares/error.html");
        }
    }
}
