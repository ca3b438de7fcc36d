package cn.com.chinatelecom.account.lib;

import cn.com.chinatelecom.account.lib.ui.FileChooserChromeClient;

/** Progress and picture picking of the older login screen; see FileChooserChromeClient. */
class AuthWebChromeClient extends FileChooserChromeClient {

    AuthWebChromeClient(AuthorizeActivity activity) {
        super(activity, activity.progressBar);
    }
}
