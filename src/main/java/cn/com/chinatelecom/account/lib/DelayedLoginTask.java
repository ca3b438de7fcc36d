package cn.com.chinatelecom.account.lib;

/** The one-step sign-in has no result: the page gets the failure and offers the other ways. */
class DelayedLoginTask implements Runnable {

    private final AuthorizeActivity.JSKitOnClient client;

    DelayedLoginTask(AuthorizeActivity.JSKitOnClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        client.activity.webView.loadUrl("javascript:gatewayLoginCallBack('" + client.activity.resultData + "')");
    }
}
