// Replacement of the Yixin share SDK's web page content (no registry serves the SDK), written from
// the app's calls.
package im.yixin.sdk.api;

import android.os.Bundle;

public class YXWebPageMessageData implements YXMessage.YXMessageData {

    public String webPageUrl;

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("_yxwebpagemessagedata_webpageurl", webPageUrl);
    }
}
