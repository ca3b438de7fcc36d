package com.cn21.push.service;

import android.os.IInterface;

/**
 * The bind interface of NewPushService; its class name is the action a bind must carry.
 */
public interface INewPushService extends IInterface {
}
