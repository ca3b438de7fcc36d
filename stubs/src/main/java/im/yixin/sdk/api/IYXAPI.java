// Replacement of the Yixin share SDK's API (no registry serves the SDK), written from the app's
// calls. YXAPIFactory makes the instances.
package im.yixin.sdk.api;

import android.content.Intent;

public interface IYXAPI {

    /** Registers the app with Yixin; false while Yixin is not installed. */
    boolean registerApp();

    /** Hands a request to Yixin; false while Yixin is not installed. */
    boolean sendRequest(BaseReq req);

    /** Passes a response that Yixin sent back in the intent to the handler; false if it holds none. */
    boolean handleIntent(Intent intent, IYXAPICallbackEventHandler handler);
}
