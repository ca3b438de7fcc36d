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
  
  public ConnectionChangeReceiver(Context context)
  {
    this.mContext = context;
  }
  
  @Override
  public void onReceive(Context context, Intent intent)
  {
    NetworkInfo networkInfo = NetworkUtils.getNetworkInfo(this.mContext);
    if ((networkInfo != null) && (networkInfo.isConnected())) {
      onNetConnected(networkInfo);
    } else {
      onNetDisconnected(networkInfo);
    }
  }
  
  protected abstract void onNetConnected(NetworkInfo networkInfo);
  
  protected abstract void onNetDisconnected(NetworkInfo networkInfo);
}
