/*
 * Listens for battery broadcasts, turns the intent's level and scale extras into a whole-number
 * percentage, hands it to UedApplicaionData and logs the stored value.
 */
package com.cn21.ued.apm.receive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.cn21.ued.apm.constants.UedApplicaionData;
import com.cn21.ued.apm.util.log.LogUtil;

/**
 * <p>
 * Description:battery level receiver.
 *
 */
public class BatteryReceiver extends BroadcastReceiver {

    private static String TAG = "BatteryReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        UedApplicaionData.setNetType(getBatteryLevel(context, intent));
        LogUtil.info(TAG, "------> The battery change to :" + UedApplicaionData.netType);
    }

    /**
     * @param context 上下文
     * @param intent 意图
     * @return battery level
     */
    public static int getBatteryLevel(Context context, Intent intent) {
        int batteryLevel = -1;
        try {
            // Level is divided by scale in float before scaling, so level 37 of scale 50 gives
            // 0.74 × 100 = 74; a missing level reads as 0, a missing scale as 100, and any
            // exception leaves -1.
            batteryLevel = (int) (100.0f * (intent.getIntExtra("level", 0) / (float) intent.getIntExtra("scale", 100)));
        } catch (Exception e) {
        }
        return batteryLevel;
    }
}
