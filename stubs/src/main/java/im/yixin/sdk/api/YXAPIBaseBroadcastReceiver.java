// Replacement of the Yixin share SDK's start receiver (no registry serves the SDK), written from
// the app's calls: when Yixin announces its start, the app registers again and is told.
package im.yixin.sdk.api;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import im.yixin.sdk.channel.YXMessageProtocol;

public abstract class YXAPIBaseBroadcastReceiver extends BroadcastReceiver {

    protected abstract String getAppId();

    protected abstract void onAfterYixinStart(YXMessageProtocol protocol);

    @Override
    public void onReceive(Context context, Intent intent) {
        YXAPIFactory.createYXAPI(context, getAppId()).registerApp();
        onAfterYixinStart(new YXMessageProtocol(intent));
    }
}
