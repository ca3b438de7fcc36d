package cn.com.chinatelecom.account.lib;

/** Runs the cached or carrier-network sign-in and hands its outcome to the page. */
class GatewayLoginThread extends Thread {

    private final AuthorizeActivity.JSKitOnClient client;

    GatewayLoginThread(AuthorizeActivity.JSKitOnClient client) {
        this.client = client;
    }

    @Override
    public void run() {
        final AuthorizeActivity activity = client.activity;
        activity.checkCachedLogin();
        activity.runOnUiThread(new Runnable() {
            public void run() {
                activity.webView.loadUrl("javascript:gatewayLoginCallBack('" + activity.resultData + "')");
            }
        });
    }
}
