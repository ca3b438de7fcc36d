/*
 * Drives the progress bar that AuthWebContainer adds above the web view, using the WebView's
 * loading progress. Each progress change goes to updateProgress. That method hides the bar on
 * error and login-type pages. Otherwise it shows the bar with the current percentage while loading
 * and hides it at 100.
 */
package cn.com.chinatelecom.account.finger.web;

import android.app.Activity;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/**
 * A WebChromeClient used to capture the onProgressChanged to update the
 * ProgressBar in the corresponding application activities.
 */
public class ProgressChromeClient extends WebChromeClient {
    private static final String TAG = ProgressChromeClient.class
            .getSimpleName();
    private ProgressBar progressBar;

    public ProgressChromeClient(Activity activity, ProgressBar progressBar) {
        this.progressBar = progressBar;
    }

    /**
     * Update the progressBar's progress if necessary
     */
    private void updateProgress(WebView websView, ProgressBar progressBar,
                                int newProgress) {
        if (websView == null || progressBar == null) {
            return;
        }
        // Matching is by substring of the current URL, so a URL such as .../login.html?x=1 also
        // hides the bar.
        String url = websView.getUrl();
        if (url != null) {
            if (url.contains("/error.html")// 错误页面不显示进度条
                    || url.contains("/login.html")
                    || url.contains("/sms_login.html")
                    || url.contains("/auto_login.html")) {// 免密，还是不建议显示进度条
                if (progressBar.getVisibility() == View.VISIBLE) {
                    progressBar.setVisibility(View.GONE);
                }
                return;
            }
        }
        // For example, progress 45 makes the bar visible and set to 45, while 100 hides it.
        if (newProgress < 100) {
            if (progressBar.getVisibility() != View.VISIBLE) {// 进度条未显示且未加载完成时显示
                progressBar.setVisibility(View.VISIBLE);
            }
            progressBar.setProgress(newProgress);
            // postInvalidate asks for a redraw without needing to be on the UI thread.
            progressBar.postInvalidate();
        } else {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        // The bar used is the one given to the constructor, not one looked up from the view.
        updateProgress(view, this.progressBar, newProgress);
    }

}
