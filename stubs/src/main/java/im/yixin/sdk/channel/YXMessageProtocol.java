// Replacement of the Yixin share SDK's channel message (no registry serves the SDK), written from
// the app's calls: what Yixin's broadcast carried.
package im.yixin.sdk.channel;

import android.content.Intent;
import android.os.Bundle;

public class YXMessageProtocol {

    public final String action;
    public final Bundle extras;

    public YXMessageProtocol(Intent intent) {
        action = intent.getAction();
        extras = intent.getExtras();
    }
}
