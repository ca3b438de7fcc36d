package cn.com.chinatelecom.account.lib;

/** The account signed in is already in the app: the page is told so and the user chooses again. */
class ReloadLoginTask implements Runnable {

    private final AuthorizeActivity.JSKitOnClient client;

    ReloadLoginTask(AuthorizeActivity.JSKitOnClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.activity.webView.loadUrl("javascript:checkUserLogin('true')");
    }
}
