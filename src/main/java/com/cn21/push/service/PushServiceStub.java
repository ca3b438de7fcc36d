package com.cn21.push.service;

/**
 * The binder NewPushService hands to clients; it keeps the service it belongs to.
 */
public class PushServiceStub extends PushServiceInterface {
    final NewPushService service;

    public PushServiceStub(NewPushService service) {
        this.service = service;
    }
}
