package com.cyrovio.mail189.activity.setup;

/**
 * Incoming mail protocols, numbered as the setup screens number them (0 IMAP, 1 POP3); any
 * value other than IMAP means POP3.
 */
public final class ProtocolType {
	public static final int IMAP = 0;

	private ProtocolType() {
	}
}
