/*
 * Turns connectivity broadcasts into onNetConnected or onNetDisconnected callbacks for subclasses.
 * onReceive ignores the intent's contents. It reads the current state through NetworkUtils using
 * the context given at construction. isRegistered reports whether any broadcast has arrived; this
 * class never clears the flag.
 */
package com.cn21.push.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;

import com.cn21.push.util.NetworkUtils;

public abstract class ConnectionChangeReceiver
  extends BroadcastReceiver
{
  protected Context mContext;
  private boolean registered;
  
  public ConnectionChangeReceiver(Context context)
  {
    this.mContext = context;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    // CONNECTIVITY_ACTION is sticky, so a registered receiver hears it at once.
    this.registered = true;
    NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(this.mContext);
    // Connected only when info exists and reports connected.
    if ((networkInfo != null) && (networkInfo.isConnected())) {
      onNetConnected(networkInfo);
    } else {
      // networkInfo may be null here, so subclasses must handle null.
      onNetDisconnected(networkInfo);
    }
  }
  
  public boolean isRegistered()
  {
    return this.registered;
  }
  
  protected abstract void onNetConnected(NetworkInfo networkInfo);
  
  protected abstract void onNetDisconnected(NetworkInfo networkInfo);
}
