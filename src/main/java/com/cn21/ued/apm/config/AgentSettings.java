package com.cn21.ued.apm.config;

import android.content.Context;

/**
 * Settings of the APM agent: whether monitoring is on (TheDoor), how its data is kept, and the
 * application context its reports use (set when the agent starts).
 */
public final class AgentSettings {
    public static volatile boolean open;
    public static volatile int dataUploadMode;
    public static volatile Context context;

    private AgentSettings() {
    }
}
