package com.cn21.push.service;

import android.app.Service;
import android.content.Context;

import com.cn21.push.receiver.MqttAsynReceiver;

/**
 * NewPushService's network listener: reconnects on a network, disconnects without one.
 */
public class NetworkChangeReceiver extends MqttAsynReceiver {

    public NetworkChangeReceiver(Context context, Service service) {
        super(service != null ? service : context);
    }
}
