// Replacement of the Yixin share SDK's factory (no registry serves the SDK), written from the
// app's calls. Yixin counts as not installed until a test calls setYixinInstalled(true); then a
// request starts Yixin's share screen with the request in the intent's extras.
package im.yixin.sdk.api;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

public class YXAPIFactory {

    static final String YIXIN_PACKAGE = "im.yixin";

    private static boolean yixinInstalled;

    /** Test hook: whether the Yixin app counts as installed. */
    public static void setYixinInstalled(boolean installed) {
        yixinInstalled = installed;
    }

    public static IYXAPI createYXAPI(Context context, String appId) {
        return new YXApi(context.getApplicationContext(), appId);
    }

    private static class YXApi implements IYXAPI {
        private final Context context;
        private final String appId;

        YXApi(Context context, String appId) {
            this.context = context;
            this.appId = appId;
        }

        @Override
        public boolean registerApp() {
            return yixinInstalled;
        }

        @Override
        public boolean sendRequest(BaseReq req) {
            if (!yixinInstalled) {
                return false;
            }
            Bundle extras = new Bundle();
            req.toBundle(extras);
            extras.putString("_yxapi_appid", appId);
            extras.putString("_yxapi_app_package", context.getPackageName());
            context.startActivity(new Intent(Intent.ACTION_SEND).setPackage(YIXIN_PACKAGE)
                    .putExtras(extras).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        }

        @Override
        public boolean handleIntent(Intent intent, IYXAPICallbackEventHandler handler) {
            Bundle extras = intent == null ? null : intent.getExtras();
            if (extras == null || !extras.containsKey(BaseResp.KEY_ERR_CODE)) {
                return false;
            }
            handler.onResp(new BaseResp(extras));
            return true;
        }
    }
}
