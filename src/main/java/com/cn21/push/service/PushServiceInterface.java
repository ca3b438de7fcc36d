package com.cn21.push.service;

import android.os.Binder;
import android.os.IBinder;

/**
 * Binder side of INewPushService, registered under its descriptor.
 */
public abstract class PushServiceInterface extends Binder implements INewPushService {

    protected PushServiceInterface() {
        attachInterface(this, INewPushService.class.getName());
    }

    @Override
    public IBinder asBinder() {
        return this;
    }
}
