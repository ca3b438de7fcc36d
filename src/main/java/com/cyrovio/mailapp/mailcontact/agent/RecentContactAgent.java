/*
 * Wraps a ContactAgent built from the account and passes getRecentLinkMen straight through to it.
 * Each getInstance call builds a new wrapper, and the wrapper keeps no state of its own.
 */
package com.cyrovio.mailapp.mailcontact.agent;

import com.cyrovio.mailapp.mailcontact.agent.data.RecentLinkManListData;
import com.fsck.k9.Account;

import java.io.IOException;

/**
 * Fetches the account's recent contacts from the contact service through ContactAgent.
 */
public class RecentContactAgent {
	private final ContactAgent agent;

	private RecentContactAgent(ContactAgent agent) {
		this.agent = agent;
	}

	public static RecentContactAgent getInstance(Account account) {
		return new RecentContactAgent(ContactAgent.fromAccount(account));
	}

	public RecentLinkManListData getRecentLinkMen() throws IOException {
		return agent.getRecentContacts();
	}
}
