// Old name of the WeChat open SDK's send-message request, which the app still uses in places: a
// request of the served open SDK whose message (of the old type) is copied into the open SDK's
// message before the request is checked or sent.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class SendMessageToWX {

    public static class Req extends com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req {

        public WXMediaMessage message;

        private void copyMessage() {
            super.message = message == null ? null : message.toOpenSdk();
        }

        @Override
        public boolean checkArgs() {
            copyMessage();
            return super.checkArgs();
        }

        @Override
        public void toBundle(Bundle bundle) {
            copyMessage();
            super.toBundle(bundle);
        }
    }
}
