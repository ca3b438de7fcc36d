// Replacement of the Yixin share SDK's send-message request (no registry serves the SDK), written
// from the app's calls. scene 0 is a chat, 1 the timeline.
package im.yixin.sdk.api;

import android.os.Bundle;

public class SendMessageToYX {

    public static class Req extends BaseReq {

        public YXMessage message;
        public int scene;

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("_yxapi_sendmessagetoyx_req_scene", scene);
            if (message != null) {
                message.toBundle(bundle);
            }
        }
    }
}
