package com.cyrovio.mailapp.qos;

/**
 * Name some screens use for the speed-up state of QosSpeedupManager.
 */
public final class QosHelper {
	private QosHelper() {
	}

	/** True while the network speed-up is on (see QosSpeedupManager.isSpeedupEnabled). */
	public static boolean isQosEnabled() {
		return QosSpeedupManager.isSpeedupEnabled();
	}
}
