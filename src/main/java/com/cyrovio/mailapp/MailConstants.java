package com.cyrovio.mailapp;

/**
 * Names of the mail folders the app treats specially.
 */
public final class MailConstants {
	/** The folder that holds mail marked as advertising. */
	public static final String AD_FOLDER = "AdMail";
	/** The extra folder synchronised for 189 accounts. */
	public static final String FOLDER_189 = "189Mail";
	/** The list opened for marked items. */
	public static final String SKIP_LIST_FOLDER = "SkipList";
	/** The folder whose new mail updates the inbox list of an eligible account. */
	public static final String SPECIAL_FOLDER_NAME = "Special";
	/** The folder loaded together with the inbox of a merged-inbox account. */
	public static final String LINKED_FOLDER = "Linked";

	private MailConstants() {
	}
}
