package com.cyrovio.mailapp.qos;

/**
 * Name the message list uses for the speed-up state of QosSpeedupManager: a user of the speed-up
 * package is one whose speed-up is on.
 */
public final class PackageHelper {
	private PackageHelper() {
	}

	public static boolean isQosPackageUser() {
		return QosSpeedupManager.isSpeedupEnabled();
	}
}
