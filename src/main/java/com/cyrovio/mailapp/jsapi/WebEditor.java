/*
 * Drives an HTML editor page loaded into a WebView. Java calls into the page run javascript:
 * snippets on a global WE object, and each call waits until the page has finished loading. The
 * page reports back by navigating to custom we-callback, we-update and we-state URLs, which the
 * WebViewClient intercepts and routes to handlers. The callback updates the cached HTML that
 * getHtml returns, and the update forwards six style values to the StyleListener.
 */
package com.cyrovio.mailapp.jsapi;

import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A wrapper around a WebView-based HTML editor.
 */
public class WebEditor {
    public enum FormatType {
        BOLD,
        ITALIC,
        SUBSCRIPT,
        SUPERSCRIPT,
        STRIKETHROUGH,
        UNDERLINE,
        H1,
        H2,
        H3,
        H4,
        H5,
        H6,
        ORDEREDLIST,
        UNORDEREDLIST,
        JUSTIFYCENTER,
        JUSTIFYFULL,
        JUSTIFYLEFT,
        JUSTIFYRIGHT
    }

    private WebView webView;
    private String contents;
    private StyleListener listener;
    /**
     * Set only by onPageFinished; executeScript holds scripts back until it is true.
     */
    private boolean loaded = false;

    public WebEditor(WebView webView) {
        this.webView = webView;
        setupWebView();
    }

    private void handleCallback(String text) {
        final String callbackPrefix = "we-callback://";
        // replaceFirst treats the prefix as a regex; it has no special characters, so it removes
        // the literal prefix.
        contents = text.replaceFirst(callbackPrefix, "");
        Log.d("WebEditor", "callback: mContents ->" + contents);
    }

    private void runScript(String script) {
        // API 19+ uses evaluateJavascript; there the leading "javascript:" parses as a JavaScript
        // statement label, so the same string works on both paths.
        if(Build.VERSION.SDK_INT >= 19) {
            webView.evaluateJavascript(script, null);
        } else {
            webView.loadUrl(script);
        }
    }

    // Escapes a value for use inside a single-quoted JavaScript string literal
    private static String escapeJs(String value) {
        // Backslashes are doubled before quotes are escaped, so the backslash added for a quote is
        // not doubled again; a'b becomes a\'b.
        return value == null ? null : value.replace("\\", "\\\\").replace("'", "\\'");
    }

    private void handleState(String text) {
        final String statePrefix = "we-state://";
        // Upper-casing lets the state text match FormatType names regardless of case.
        String stateStr = text.replaceFirst(statePrefix, "").toUpperCase(Locale.ENGLISH);

        //判断哪个状态被激活
        List<FormatType> formatStates = new ArrayList<FormatType>();
        for(FormatType t : FormatType.values()) {
            if(TextUtils.indexOf(stateStr, t.name()) != -1) {
                formatStates.add(t);
            }
        }
    }

    //每次输入字符的时候都更新一下
    private void handleUpdate(String text) {
        ///参数顺序固定：SIZE`COLOR`BOLD`UNORDERED_LIST`JUSTIFY_CENTER`BLOCK_QUOTE
        final String updatePrefix = "we-update://";
        // At least six fields are required. split keeps trailing empty strings, so "14`red`1`0`0`"
        // yields 6 items with an empty last one.
        String[] items = text.replaceFirst(updatePrefix, "").split("`", -1);
        // Fewer than six fields make the index reads throw ArrayIndexOutOfBoundsException before
        // the listener is called.
        Log.d("WebEditor", "update: SIZE ->" + items[0]);
        Log.d("WebEditor", "update: COLOR ->" + items[1]);
        Log.d("WebEditor", "update: BOLD ->" + items[2]);
        Log.d("WebEditor", "update: UNORDERED_LIST ->" + items[3]);
        Log.d("WebEditor", "update: JUSTIFY_CENTER ->" + items[4]);
        Log.d("WebEditor", "update: BLOCK_QUOTE ->" + items[5]);

        if(listener != null) {
            // Values are passed as raw strings in the fixed field order; an empty field arrives as
            // "".
            listener.onStyleChanged(EditorStyle.SIZE, items[0]);
            listener.onStyleChanged(EditorStyle.COLOR, items[1]);
            listener.onStyleChanged(EditorStyle.BOLD, items[2]);
            listener.onStyleChanged(EditorStyle.UNORDERED_LIST, items[3]);
            listener.onStyleChanged(EditorStyle.JUSTIFY_CENTER, items[4]);
            listener.onStyleChanged(EditorStyle.BLOCK_QUOTE, items[5]);
        }
    }

    private void setupWebView() {
        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        // JavaScript must be on for the WE calls and for the page to send its custom URLs.
        webView.getSettings().setJavaScriptEnabled(true);
        // The client is installed before loadUrl, so its onPageFinished sees this first load and
        // sets loaded.
        webView.setWebViewClient(createWebViewClient());
        webView.setWebChromeClient(new WebChromeClient());
        webView.loadUrl("file:///android_asset/web/editor.html");
    }

    public void setFontSize(int fSize) {
        try {
            // The int is inlined as a numeric literal, so it needs no escaping.
            final String script = "javascript:WE.setFontSize(" + fSize + ");";
            executeScript(script);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setBold() {
        try {
            final String script = "javascript:WE.setBold();";
            executeScript(script);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setTextColor(final String color) {
        try {
            // The color goes inside a single-quoted string, hence escapeJs; a null color is
            // written as the text null.
            final String script = "javascript:WE.setTextColor('" + escapeJs(color) + "');";
            executeScript(script);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    public void setTextBackColor(final String color) {
        try {
            final String script = "javascript:WE.setTextBackColor('" + escapeJs(color) + "');";
            executeScript(script);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setUnorderedList() {
        try {
            final String script = "javascript:WE.setUnorderedList();";
            // Runs at once through runScript, not executeScript, so it is not held back until the
            // page has loaded.
            runScript(script);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setJustifyLeft() {
        try {
            final String script = "javascript:WE.setJustifyLeft();";
            executeScript(script);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setJustifyCenter() {
        try {
            final String script = "javascript:WE.setJustifyCenter();";
            executeScript(script);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void loadHtml(String html) {
        try {
            if(html == null) {
                html = "";
            }

            Log.d("WebEditor", "loadHtml: " + html);
            // URL-encoding leaves only letters, digits and a few marks such as . - * _, writes
            // spaces as +, and turns quotes and line breaks into %XX, so the HTML cannot end the
            // single-quoted literal.
            final String script = "javascript:WE.setHtml('" + URLEncoder.encode(html, "UTF-8") + "');";
            executeScript(script);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }

        // The cache is set right away, even if the script is still waiting for the page, so
        // getHtml returns this HTML until a callback replaces it.
        contents = html;
    }

    // Runs the script once the editor page has loaded, retrying every 100 ms until then
    protected void executeScript(final String script) {
        // Scripts sent before the load are not queued in order; each one polls separately, so they
        // may run in any order once loaded becomes true.
        if (loaded) {
            runScript(script);
        } else {
            // There is no retry limit; if the editor page never finishes loading, the polling
            // keeps going every 100 ms.
            webView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    executeScript(script);
                }
            }, 100);
        }
    }

    /** Puts a draft's or shared text into the editor, replacing what it holds. */
    public void setBodyContent(String html) {
        loadHtml(html);
    }

    /**
     * Wraps the cached HTML in html/body tags unless they are already present, e.g. "abc" gives
     * "<html><body>abc</body></html>"; null contents give "".
     */
    public String getHtml() {
        StringBuilder html = new StringBuilder();
        Log.d("WebEditor", "getHtml: " + contents);

        if(contents != null) {
            // The start and end tags are checked separately, so content that has only one of them
            // gets only the other added.
            if(!contents.contains("<html><body>")) {
                html.append("<html><body>"); //开始标签
            }
            html.append(contents);
            if(!contents.contains("</body></html>")) {
                html.append("</body></html>"); //结束标签
            }
        }

        return html.toString();
    }

    public void setFocus() {
        try {
            Log.d("WebEditor", "setFocus: ");
            final String script = "javascript:WE.focus();";
            executeScript(script);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Subclasses may override this to supply a custom client; it must still extend
     * EditorWebViewClient.
     */
    protected EditorWebViewClient createWebViewClient() {
        return new EditorWebViewClient();
    }

    public void setListener(StyleListener listener) {
        this.listener = listener;
    }

    public interface StyleListener {
        //字号、颜色、粗体、无序列表、居中、引用、状态改变时通知一下
        void onStyleChanged(EditorStyle style, String value);
    }

    protected class EditorWebViewClient extends WebViewClient {
        @Override
        public void onPageFinished(WebView view, String url) {
            // Any later page finish with a different URL sets loaded back to false, which holds
            // new scripts until the editor page loads again.
            loaded = url.equalsIgnoreCase("file:///android_asset/web/editor.html");
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            final String callbackURLPrefix = "we-callback://";
            final String updateURLPrefix = "we-update://";
            final String stateURLPrefix = "we-state://";

            String decode;
            try {
                // Prefixes are matched on the raw URL below, but handlers get the decoded text, so
                // percent-escapes in the payload are already resolved.
                decode = URLDecoder.decode(url, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // If decoding is not supported, false lets the WebView load the URL normally.
                return false;
            }

            if(TextUtils.indexOf(url, callbackURLPrefix) == 0) {
                handleCallback(decode);
                // Returning true stops the WebView from navigating to the custom URL.
                return true;
            } else if(TextUtils.indexOf(url, stateURLPrefix) == 0) {
                handleState(decode);
                return true;
            } else if(TextUtils.indexOf(url, updateURLPrefix) == 0){
                handleUpdate(decode);
                return true;
            }

            // Any other URL falls through to the default handling.
            return super.shouldOverrideUrlLoading(view, url);
        }
    }
}
