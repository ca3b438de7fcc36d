/*
 * On any broadcast it receives, it launches the app's leanback (TV) launcher activity. A failure
 * is logged rather than thrown.
 */
package com.cn21.push.receiver;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cn21.push.util.LogUtil2;

public class PushNotificationReceiver
  extends BroadcastReceiver
{
  private static final String TAG = PushNotificationReceiver.class.getSimpleName() + "8";
  
  @Override
  @TargetApi(21)
  public void onReceive(Context context, Intent intent)
  {
    try
    {
      // Returns null when the package has no leanback launcher activity. The resulting exception
      // on the next line lands in the catch.
      Intent launchIntent = context.getPackageManager().getLeanbackLaunchIntentForPackage(context.getPackageName());
      launchIntent.setFlags(270532608);
      context.startActivity(launchIntent);
      return;
    }
    catch (Exception e)
    {
      LogUtil2.debug(TAG, "启动应用Activity失败");
    }
  }
}
