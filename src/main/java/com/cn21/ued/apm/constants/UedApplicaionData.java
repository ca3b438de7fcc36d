package com.cn21.ued.apm.constants;

/**
 * What the APM agent knows about the running app: the times a page began and ended loading, the
 * last battery level (netType, from BatteryReceiver) and the last network type (currentPage, from
 * NetWorkStateReceiver).
 */
public final class UedApplicaionData {
    public static volatile long begin_time;
    public static volatile long end_time;
    public static volatile int netType = -1;
    public static volatile String currentPage = "UNKNOWN";

    private UedApplicaionData() {
    }

    public static void setNetType(int value) {
        netType = value;
    }

    public static void setCurrentPage(String value) {
        currentPage = value;
    }
}
