package com.cyrovio.mailapp;

/**
 * What this build of the app is (its flavor) and which features the flavor has.
 * This build is the formal (release) 189 mail flavor.
 */
public final class AppFlavor {
	public static final String FLAVOR_MAIL189 = "mail189";
	public static final String FLAVOR_CYROVIO = "cyrovio";

	private static final String FLAVOR = FLAVOR_MAIL189;
	private static final boolean BETA = false;

	private AppFlavor() {
	}

	public static boolean isMail189() {
		return FLAVOR_MAIL189.equals(FLAVOR);
	}

	public static boolean isCyrovio() {
		return FLAVOR_CYROVIO.equals(FLAVOR);
	}

	/** A formal (release) build, as opposed to a beta. */
	public static boolean isFormal() {
		return !BETA;
	}

	public static boolean isBetaFlavor() {
		return BETA;
	}

	/** The flavor's service features (reports, mailbox reminders) are on. */
	public static boolean isEnabled() {
		return isMail189();
	}

	public static boolean isReportEnabled() {
		return isEnabled();
	}

	public static boolean isEAccountEnabled() {
		return isMail189();
	}

	public static boolean is189LoginEnabled() {
		return isMail189();
	}

	public static boolean isAutoUpdateEnabled() {
		return isFormal();
	}

	public static boolean isFeedbackEnabled() {
		return true;
	}

	public static boolean isGestureLockSupported() {
		return true;
	}

	public static boolean isIntroduceEnabled() {
		return true;
	}
}
