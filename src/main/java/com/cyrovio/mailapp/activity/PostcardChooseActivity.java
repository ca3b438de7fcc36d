/*
 * Lets the user choose a postcard image, either from a remote web page in a WebView or by taking a
 * photo, and then opens PostcardCompose with that image. The page reports its choice through a
 * JavaScript bridge registered as "PostCardImageChoose". The camera action item creates photoFile
 * and calls MailNotifier.takePhoto. onActivityResult chains the steps by request code: 1 crops
 * photoFile into a new captureFile, 2 crops a gallery image into photoFile, 3 opens the composer
 * with the cropped file, and 5 finishes this screen. photoFile and captureFile survive activity
 * recreation through the saved instance state.
 */
package com.cyrovio.mailapp.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.cn21.android.utils.AccountUtils;
import com.cn21.android.utils.MailNotifier;
import com.cyrovio.mailapp.AppPaths;
import com.cyrovio.mailapp.R;
import com.cyrovio.mailapp.view.NavigationActionBar;

import java.io.File;

public class PostcardChooseActivity extends K9Activity
{
    WebView webView;

    private String accountEmail;

    private NavigationActionBar actionBar;

    private Context mContext;

    private TextView submitButton;

    View emptyView;

    boolean flag = false;

    /**
     * Unlike the other SMS screens, the "account" extra here carries the email address, not a
     * UUID.
     */
    public static void start(Context context, String accountEmail)
    {
        Intent intent = new Intent(context, PostcardChooseActivity.class);
        intent.putExtra("account", accountEmail);
        context.startActivity(intent);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mContext = this;
        accountEmail = getIntent().getStringExtra("account");
        setContentView(R.layout.postcard_choose);

        actionBar = (NavigationActionBar) findViewById(R.id.action_bar);
        actionBar.setTitle(mContext.getResources().getString(R.string.postcard_title_text));
        // Adds the camera button to the action bar; its click starts the photo path handled in
        // onActivityResult.
        actionBar.addActionItem(new CameraNavItem(this, R.drawable.actionbar_camera_icon));
        actionBar.getBackButton().setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        webView = (WebView) findViewById(R.id.wv_postcard_url);

        // JavaScript must be on for the page to call the bridge. LOAD_NO_CACHE fetches the page
        // fresh each time, and the wide viewport with overview mode fits the page to the screen
        // width.
        WebSettings setting = webView.getSettings();
        setting.setDefaultTextEncodingName("utf-8");
        setting.setCacheMode(WebSettings.LOAD_NO_CACHE);
        setting.setJavaScriptEnabled(true);
        setting.setBuiltInZoomControls(true);
        setting.setLoadsImagesAutomatically(true);
        setting.setRenderPriority(WebSettings.RenderPriority.HIGH);
        setting.setUseWideViewPort(true);
        setting.setLoadWithOverviewMode(true);

        webView.setWebChromeClient(new WebChromeClient());
        webView.setWebViewClient(new WebViewClient() {
            public void onPageFinished(WebView view, String url) {
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                    String failingUrl) {
                // emptyView is looked up further down in onCreate; this callback relies on that
                // lookup having run.
                emptyView.setVisibility(View.VISIBLE);
            }
        });

        // imageChooser is a field initializer, so it is already built when onCreate runs. Only its
        // @JavascriptInterface methods can be called from the page.
        webView.addJavascriptInterface(imageChooser, "PostCardImageChoose");
        webView.loadUrl("https://webmail.example/w2/mingxinpian/index1.html");

        emptyView = findViewById(R.id.empty_view);
        submitButton = (TextView)findViewById(R.id.tv_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's page history; the activity closes only when there is no
        // page to go back to.
        if (webView != null && webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Bridge object the page calls as PostCardImageChoose.getPostcardImageUrl(path).
     */
    class PostCardImageChoose{
        @JavascriptInterface
        public void getPostcardImageUrl(String path) {
            if (!TextUtils.isEmpty(path)) {
                PostcardCompose.startForResult(PostcardChooseActivity.this, 5, accountEmail, path, false);
            }
        }
    }

    /**
     * photoFile holds the camera output and also serves as the crop target for gallery images;
     * captureFile holds the crop of a camera photo.
     */
    File photoFile = null;
    File captureFile = null;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than OK clears both files, so a cancelled camera, gallery or crop step
        // drops the whole pending chain.
        if (resultCode != Activity.RESULT_OK) {
            photoFile = null;
            captureFile = null;
            return;
        }

        switch (requestCode) {
            case 1:
                // The crop output gets a new name from the current time, e.g.
                // postcard_<millis>.jpg in the app image directory, and is cropped to 528 by 528.
                captureFile = new File(AppPaths.getImageDir(), "postcard_" + System.currentTimeMillis() + ".jpg");
                MailNotifier.cropImage(this, Uri.fromFile(photoFile), Uri.fromFile(captureFile), 528, 528);
                break;

            case 2:
                if (data != null) {
                    // The gallery result URI is turned into a file path; when that fails, no crop
                    // starts and the chain stops here.
                    String uri = AccountUtils.getPathFromUri(mContext, data.getData());
                    if (uri != null) {
                        MailNotifier.cropImage(this, Uri.fromFile(new File(uri)), Uri.fromFile(photoFile), 528, 528);
                    }
                }
                break;
          case  3:
             // The camera crop in captureFile takes precedence over photoFile, which holds a
             // gallery crop.
             if (captureFile != null) {
                  PostcardCompose.startForResult(PostcardChooseActivity.this, 5, accountEmail, captureFile.getPath(), true);
              } else if (photoFile != null){
                  PostcardCompose.startForResult(PostcardChooseActivity.this, 5, accountEmail, photoFile.getPath(), true);
              } else {
                  photoFile = null;
              }
              break;
          case 5:
              // Request code 5 comes from the composer; an OK result there also closes this
              // chooser.
              finish();
              break;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only files that are set are saved, so a missing key on restore leaves the field as it
        // was.
        if (photoFile != null) {
            outState.putString("photo_file_url",photoFile.getPath());
        }
        if (captureFile != null) {
            outState.putString("photo_capture_file_url",captureFile.getPath());
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

        String photofileUrl = savedInstanceState.getString("photo_file_url");
        // TextUtils.isEmpty also covers a key that was never saved, which returns null.
        if (!TextUtils.isEmpty(photofileUrl)) {
            photoFile = new File(photofileUrl);
        }

        String captureFileUrl = savedInstanceState.getString("photo_capture_file_url");
        if (!TextUtils.isEmpty(captureFileUrl)) {
            captureFile = new File(captureFileUrl);
        }
    }

    private PostCardImageChoose imageChooser = new PostCardImageChoose();
    final class CameraNavItem extends NavigationActionBar.ActionItem {

        public CameraNavItem(Context context,int imageRes){
            super(context,imageRes);
        }

        @Override
        public void onItemClick() {
            // The camera runs only while the error placeholder is hidden. Clearing captureFile
            // keeps request code 3 from reusing an earlier crop, and every photo gets a new
            // time-stamped file.
            if (emptyView.getVisibility() != View.VISIBLE) {
                captureFile = null;
                photoFile = new File(AppPaths.getImageDir(), "postcard_" + System.currentTimeMillis() + ".jpg");
                MailNotifier.takePhoto(PostcardChooseActivity.this, photoFile);
            }
        }
    }
}
