/*
 * Callbacks for upgrade stages; returning false pauses blocking steps.
 */
package com.cn21.android.frameworks.upgrade;

public interface AppUpgradeListener {

    boolean onStepChanged(int step, Object obj);

    void onStatusChanged(int status, Object obj);
}
