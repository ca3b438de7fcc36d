/*
 * Broadcast receiver whose onReceive body is empty, so each delivered intent is ignored.
 */
package com.cn21.nwqa;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AutoTactics extends BroadcastReceiver {

    public AutoTactics() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
