package com.cn21.ued.apm.core;

import android.content.Context;

/**
 * Process-wide state of the APM agent: its application context (set when the agent starts),
 * whether the stored user's creation time still needs rewriting, and the product's public key.
 */
public final class AppGlobals {
    public static volatile Context appContext;
    public static volatile boolean needUpdateCreateTime;
    public static volatile String publicKey;

    private AppGlobals() {
    }
}
