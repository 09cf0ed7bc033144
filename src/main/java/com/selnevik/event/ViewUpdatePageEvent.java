/*
 * Carries one Account, fixed at construction, to subscribers, which read it back through
 * getAccount.
 */
package com.selnevik.event;

import com.selnevik.database.Account;

/** A device's online state changed. */
public class ViewUpdatePageEvent {

	private final Account account;

	public ViewUpdatePageEvent(Account account) {
		this.account = account;
	}

	public Account getAccount() {
		return account;
	}
}
