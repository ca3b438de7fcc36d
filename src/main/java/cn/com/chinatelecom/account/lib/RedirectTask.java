/*
 * A Runnable that, when run, loads the url a page script asked for in the login activity's web
 * view.
 */
package cn.com.chinatelecom.account.lib;

/** Loads the page a script asked for. */
class RedirectTask implements Runnable {

    private final AuthorizeActivity.JSKitOnClient client;
    private final String url;

    RedirectTask(AuthorizeActivity.JSKitOnClient client, String url) {
        this.client = client;
        this.url = url;
    }

    @Override
    public void run() {
        client.activity.webView.loadUrl(url);
    }
}
