/*
 * Writes cameras into AccountManager and reads them back through a second AccountManager on the
 * same context, so the check goes through storage and not through the first instance's memory.
 */
package com.selnevik.database;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device list survives a restart (a new AccountManager on the same database). */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

	/**
	 * Only the nickname is set; the gid printed by gids is expected to match the key given to
	 * setAccount.
	 */
	private static Account camera(String nick) {
		Account a = new Account("user@example.com", "");
		a.setNickName(nick);
		return a;
	}

	private static String gids(AccountManager m) {
		StringBuilder b = new StringBuilder();
		for (Account a : m.getAccountList()) {
			b.append(a.getGid()).append('=').append(a.getNickName()).append(' ');
		}
		return b.toString().trim();
	}

	@Test
	public void accountsPersistInOrderAndRemovalsStick() {
		Context ctx = RuntimeEnvironment.getApplication();
		AccountManager m = new AccountManager(ctx);
		m.setAccount("c130000000001", camera("Door"));
		m.setAccount("c130000000002", camera("Yard"));
		m.setAccount("c130000000003", camera("Hall"));
		// The same key set again replaces the entry in place: Door becomes Front door and keeps
		// first place, and Yard is removed, giving c130000000001=Front door c130000000003=Hall.
		m.setAccount("c130000000001", camera("Front door"));
		m.removeAccount(m.getAccount("c130000000002"));
		assertEquals("c130000000001=Front door c130000000003=Hall", gids(new AccountManager(ctx)));

		m.clear();
		assertEquals("", gids(new AccountManager(ctx)));
	}
}
