/*
 * Mirrors the page's load progress in an optional bar and answers the page's file requests by
 * opening the system picker for images. The page's callback is kept until the activity passes the
 * chosen Uri back through receiveData or receiveDataFor5.
 */
package cn.com.chinatelecom.account.lib.ui;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ProgressBar;

/** Shows the page's load progress and lets the page pick a picture (answers come in receiveData*). */
public class FileChooserChromeClient extends WebChromeClient {

    private final Activity activity;
    private final ProgressBar progressBar;
    private ValueCallback<Uri> single;
    private ValueCallback<Uri[]> multiple;

    public FileChooserChromeClient(Activity activity, ProgressBar progressBar) {
        this.activity = activity;
        this.progressBar = progressBar;
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        super.onProgressChanged(view, newProgress);
        if (progressBar != null) {
            progressBar.setProgress(newProgress);
            progressBar.setVisibility(newProgress < 100 ? View.VISIBLE : View.GONE);
        }
    }

    /** Picker of older web views. */
    public void openFileChooser(ValueCallback<Uri> callback, String acceptType, String capture) {
        single = callback;
        // The two request codes let the activity's result handler tell the older single-file
        // callback from the newer array one.
        pick(10000);
    }

    @Override
    public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback, FileChooserParams params) {
        multiple = callback;
        pick(10001);
        // Returning true promises the web view that the stored callback will be answered.
        return true;
    }

    private void pick(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("image/*");
        activity.startActivityForResult(Intent.createChooser(intent, null), requestCode);
    }

    public void receiveData(Uri uri) {
        if (single != null) {
            single.onReceiveValue(uri);
            single = null;
        }
    }

    public void receiveDataFor5(Uri uri) {
        if (multiple != null) {
            // A null Uri is handed on as null, which the web view reads as a cancelled choice;
            // clearing the field afterwards answers each request only once.
            multiple.onReceiveValue(uri == null ? null : new Uri[] {uri});
            multiple = null;
        }
    }
}
