// Replacement of the Yixin share SDK's response (no registry serves the SDK), written from the
// app's calls: read from the extras Yixin sends back (0 success, -2 cancelled, -4 denied).
package im.yixin.sdk.api;

import android.os.Bundle;

public class BaseResp {

    static final String KEY_ERR_CODE = "_yxapi_baseresp_errcode";

    public int errCode;
    public String errStr;
    public String transaction;

    public BaseResp(Bundle bundle) {
        errCode = bundle.getInt(KEY_ERR_CODE);
        errStr = bundle.getString("_yxapi_baseresp_errstr");
        transaction = bundle.getString("_yxapi_baseresp_transaction");
    }
}
