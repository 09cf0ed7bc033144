package com.selnevik.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The device list survives a restart (a new AccountManager on the same database). */
@RunWith(RobolectricTestRunner.class)
public class AccountManagerTest {

	private static Account camera(String gid, String nick) {
		Account a = new Account("user@example.com", "");
		a.setNickName(nick);
		a.setModel("300");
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
		m.clearAccountList();
		m.setAccount("c130000000001", camera("c130000000001", "Door"));
		m.setAccount("c130000000002", camera("c130000000002", "Yard"));
		m.setAccount("c130000000003", camera("c130000000003", "Hall"));
		m.setAccount("c130000000001", camera("c130000000001", "Front door"));
		m.updateAccount("c130000000009", camera("c130000000009", "Unknown"));
		m.removeAccount(m.getAccount("c130000000002"));

		AccountManager again = new AccountManager(ctx);
		assertEquals("c130000000001=Front door c130000000003=Hall", gids(again));
		assertEquals("300", again.getAccount("c130000000003").getModel());
		assertNull(again.getAccount(""));
		assertNull(again.getAccount(null));

		again.clear();
		assertEquals("", gids(new AccountManager(ctx)));
	}

	@Test
	public void listIsASnapshot() {
		AccountManager m = new AccountManager(RuntimeEnvironment.getApplication());
		m.clearAccountList();
		ArrayList<Account> before = m.getAccountList();
		m.setAccount("c130000000004", camera("c130000000004", "Gate"));
		assertEquals(0, before.size());
		assertEquals(1, m.getAccountList().size());
	}
}
