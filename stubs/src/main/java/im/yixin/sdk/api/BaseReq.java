// Replacement of the Yixin share SDK's request base (no registry serves the SDK), written from the
// app's calls.
package im.yixin.sdk.api;

import android.os.Bundle;

public abstract class BaseReq {

    public String transaction;

    /** Writes the request into the extras of the intent that starts Yixin. */
    public void toBundle(Bundle bundle) {
        bundle.putString("_yxapi_basereq_transaction", transaction);
    }
}
