// Replacement of the Yixin share SDK's image content (no registry serves the SDK), written from the
// app's calls.
package im.yixin.sdk.api;

import android.os.Bundle;

public class YXImageMessageData implements YXMessage.YXMessageData {

    public String imagePath;

    @Override
    public void toBundle(Bundle bundle) {
        bundle.putString("_yximagemessagedata_imagepath", imagePath);
    }
}
