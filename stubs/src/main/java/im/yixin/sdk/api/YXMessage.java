// Replacement of the Yixin share SDK's message (no registry serves the SDK), written from the
// app's calls.
package im.yixin.sdk.api;

import android.os.Bundle;

public class YXMessage {

    /** Content of a message: a web page or an image. */
    public interface YXMessageData {
        void toBundle(Bundle bundle);
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public YXMessageData messageData;

    void toBundle(Bundle bundle) {
        bundle.putString("_yxmessage_title", title);
        bundle.putString("_yxmessage_description", description);
        bundle.putByteArray("_yxmessage_thumbdata", thumbData);
        if (messageData != null) {
            messageData.toBundle(bundle);
        }
    }
}
