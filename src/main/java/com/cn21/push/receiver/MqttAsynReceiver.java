/*
 * Restarts or drops the shared MQTT connection, held by the MqttAsyncClientManager singleton, as
 * the network comes and goes.
 */
package com.cn21.push.receiver;

import android.content.Context;
import android.net.NetworkInfo;

import com.cn21.push.message.MqttAsyncClientManager;
import com.cn21.push.util.LogUtil2;

public class MqttAsynReceiver
  extends ConnectionChangeReceiver
{
  public static final String TAG = MqttAsynReceiver.class.getName();
  
  public MqttAsynReceiver(Context context)
  {
    super(context);
  }
  
  @Override
  protected void onNetConnected(NetworkInfo networkInfo)
  {
    LogUtil2.debug(TAG, "--------系统网络连接上 onNetConnected()----------:");
    // Zeroes the reconnect count and disconnects any old client. It then connects again with the
    // receiver's stored context, so each new network starts from a clean connection.
    MqttAsyncClientManager.getInstance().setReconnectTimes(0);
    MqttAsyncClientManager.getInstance().disconnect();
    MqttAsyncClientManager.getInstance().connect(this.mContext);
  }
  
  @Override
  protected void onNetDisconnected(NetworkInfo networkInfo)
  {
    LogUtil2.debug(TAG, "--------系统网络断开 onNetDisconnected()----------");
    // No client, or one already disconnected, means there is nothing to close.
    if ((MqttAsyncClientManager.getInstance().getClient() == null) || (!MqttAsyncClientManager.getInstance().getClient().isConnected())) {
      return;
    }
    MqttAsyncClientManager.getInstance().disconnect();
    LogUtil2.info(TAG, "onNetDisconnected()-->MqttAsyncClientManger-->断开链接");
  }
}
