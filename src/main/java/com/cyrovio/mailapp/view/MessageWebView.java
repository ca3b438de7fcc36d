package com.cyrovio.mailapp.view;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.webkit.JavascriptInterface;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The web view that shows a mail body (and the compose and postcard pages). Taps on phone links,
 * and the page script's calls on the "mailClient" object, reach a {@link WebViewCallback} on the
 * UI thread.
 */
public class MessageWebView extends RigidWebView {
    /** The name the page script reaches the app under. */
    public static final String JS_NAME = "mailClient";

    /** An attachment link of a download block: {@code <a alt="(size)" href="url">name</a>}. */
    private static final Pattern LINK = Pattern.compile(
            "<a\\s+alt=\"\\((\\d*)\\)\"\\s+href=\"([^\"]*)\"[^>]*>([^<]*)</a>", Pattern.CASE_INSENSITIVE);

    /** What the page asks of the app. */
    public interface WebViewCallback {
        void onScheduleClick(String date, String time);

        void onTimeClick(long timestamp);

        void onBusinessLinkClick(String url);

        void onSignetClick();

        void onContentHeightChanged(int height);

        void onPhoneClick(String url);
    }

    /** The same requests under the names of the reading screen; content height is not reported. */
    public static abstract class WebViewListener implements WebViewCallback {
        public abstract void onScrollRequested(int direction);

        public abstract void onTelLink(String phone);

        public abstract void onEventTimeSet(String datetime, String time);

        public abstract void onCalendarRequested(long time);

        public abstract void onCloudLinkRequested(String targetUrl);

        public abstract void onSignetRequested();

        @Override
        public void onScheduleClick(String date, String time) {
            onEventTimeSet(date, time);
        }

        @Override
        public void onTimeClick(long timestamp) {
            onCalendarRequested(timestamp);
        }

        @Override
        public void onBusinessLinkClick(String url) {
            onCloudLinkRequested(url);
        }

        @Override
        public void onSignetClick() {
            onSignetRequested();
        }

        @Override
        public void onPhoneClick(String url) {
            onTelLink(url);
        }

        @Override
        public void onContentHeightChanged(int height) {
            // the reading screen sizes its web view itself
        }
    }

    /** A linked attachment of a download block. */
    public static class AttachmentLink {
        private final String name;
        private final String url;
        private final long size;

        AttachmentLink(String name, String url, long size) {
            this.name = name;
            this.url = url;
            this.size = size;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }

        public long getSize() {
            return size;
        }
    }

    /** An attachment of a download block written by compose: the link points at its part id. */
    public static class InlineAttachment extends AttachmentLink {
        InlineAttachment(String name, String partId, long size) {
            super(name, partId, size);
        }

        public String getPartId() {
            return getUrl();
        }
    }

    private final Handler ui = new Handler(Looper.getMainLooper());
    private WebViewCallback callback;

    public MessageWebView(Context context) {
        super(context);
    }

    public MessageWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The links of a download block, in order; null when there are none. */
    public static ArrayList<AttachmentLink> parseAttachmentLinks(String html) {
        if (html == null) {
            return null;
        }
        ArrayList<AttachmentLink> list = new ArrayList<AttachmentLink>();
        Matcher m = LINK.matcher(html);
        while (m.find()) {
            list.add(new AttachmentLink(m.group(3), m.group(2), parseSize(m.group(1))));
        }
        return list.isEmpty() ? null : list;
    }

    /** The attachments of a download block written by compose; null when there are none. */
    public static ArrayList<InlineAttachment> parseAttachments(String html) {
        if (html == null) {
            return null;
        }
        ArrayList<InlineAttachment> list = new ArrayList<InlineAttachment>();
        Matcher m = LINK.matcher(html);
        while (m.find()) {
            list.add(new InlineAttachment(m.group(3), m.group(2), parseSize(m.group(1))));
        }
        return list.isEmpty() ? null : list;
    }

    private static long parseSize(String s) {
        try {
            return s == null || s.length() == 0 ? 0 : Long.parseLong(s);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /** Sets the view up for mail content and sends the page's requests to callback (may be null). */
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    public void initialize(Context context, WebViewCallback callback) {
        this.callback = callback;
        WebSettings s = getSettings();
        s.setJavaScriptEnabled(true);
        s.setSupportZoom(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        s.setUseWideViewPort(true);
        s.setLoadWithOverviewMode(true);
        setVerticalScrollBarEnabled(false);
        setHorizontalScrollBarEnabled(false);
        addJavascriptInterface(new Bridge(), JS_NAME);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url != null && url.startsWith("tel:") && MessageWebView.this.callback != null) {
                    MessageWebView.this.callback.onPhoneClick(url);
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                reportHeight();
            }
        });
    }

    public void init(Context context, WebViewCallback callback) {
        initialize(context, callback);
    }

    public void setup(Context context, WebViewCallback callback) {
        initialize(context, callback);
    }

    public void configure(Context context, WebViewCallback callback) {
        initialize(context, callback);
    }

    /** Stops loading and pauses the page while the view is not shown. */
    public void release() {
        stopLoading();
        onPause();
    }

    private void reportHeight() {
        final WebViewCallback cb = callback;
        if (cb != null) {
            cb.onContentHeightChanged((int) (getContentHeight() * getResources().getDisplayMetrics().density));
        }
    }

    /** The calls the page script may make; each runs on the UI thread. */
    final class Bridge {
        @JavascriptInterface
        public void onScheduleClick(final String date, final String time) {
            post(new Runnable() {
                public void run() {
                    callback.onScheduleClick(date, time);
                }
            });
        }

        @JavascriptInterface
        public void onTimeClick(final long timestamp) {
            post(new Runnable() {
                public void run() {
                    callback.onTimeClick(timestamp);
                }
            });
        }

        @JavascriptInterface
        public void onBusinessLinkClick(final String url) {
            post(new Runnable() {
                public void run() {
                    callback.onBusinessLinkClick(url);
                }
            });
        }

        @JavascriptInterface
        public void onSignetClick() {
            post(new Runnable() {
                public void run() {
                    callback.onSignetClick();
                }
            });
        }

        @JavascriptInterface
        public void onContentHeightChanged(final int height) {
            post(new Runnable() {
                public void run() {
                    callback.onContentHeightChanged(height);
                }
            });
        }

        private void post(final Runnable r) {
            ui.post(new Runnable() {
                public void run() {
                    if (callback != null) {
                        r.run();
                    }
                }
            });
        }
    }
}
