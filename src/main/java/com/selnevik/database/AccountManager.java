package com.selnevik.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * The user's device accounts: an in-memory list in display order, backed by the table
 * Account.ACCOUNT_TABLE_NAME. Only the columns Account names are stored; the other fields (auth,
 * online, share schedule, MQTT host) live in memory until the next device list fills them.
 */
public class AccountManager {

	static final String DB_NAME = "selnevik.db";

	private final SQLiteOpenHelper helper;
	private final ArrayList<Account> accounts = new ArrayList<Account>();

	public AccountManager(Context context) {
		helper = new SQLiteOpenHelper(context, DB_NAME, null, 1) {
			@Override
			public void onCreate(SQLiteDatabase db) {
				db.execSQL("CREATE TABLE " + Account.ACCOUNT_TABLE_NAME + " (" + Account._ID
						+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + Account.GID + " TEXT UNIQUE, "
						+ Account.USERNAME + " TEXT, " + Account.PASSWD + " TEXT, " + Account.SELECTED
						+ " INTEGER, " + Account.ATTRIBUTE + " TEXT, " + Account.POSITION + " INTEGER, "
						+ Account.MODEL + " TEXT, " + Account.NICKNAME + " TEXT)");
			}

			@Override
			public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			}
		};
		load();
	}

	private void load() {
		Cursor c = helper.getReadableDatabase().query(Account.ACCOUNT_TABLE_NAME, null, null, null,
				null, null, Account.POSITION + ", " + Account._ID);
		try {
			while (c.moveToNext()) {
				Account a = new Account(c.getString(c.getColumnIndexOrThrow(Account.USERNAME)),
						c.getString(c.getColumnIndexOrThrow(Account.PASSWD)));
				a.setGid(c.getString(c.getColumnIndexOrThrow(Account.GID)));
				a.setSelected(c.getInt(c.getColumnIndexOrThrow(Account.SELECTED)));
				a.setAttribute(c.getString(c.getColumnIndexOrThrow(Account.ATTRIBUTE)));
				a.setModel(c.getString(c.getColumnIndexOrThrow(Account.MODEL)));
				a.setNickName(c.getString(c.getColumnIndexOrThrow(Account.NICKNAME)));
				a.setPosition(accounts.size());
				accounts.add(a);
			}
		} finally {
			c.close();
		}
	}

	/** @return a copy of the accounts, in display order */
	public synchronized ArrayList<Account> getAccountList() {
		return new ArrayList<Account>(accounts);
	}

	/** @return the account of this device id, or null (also for null or "") */
	public synchronized Account getAccount(String gid) {
		int i = indexOf(gid);
		return i < 0 ? null : accounts.get(i);
	}

	/** Adds the account under gid, or replaces the one with that gid in its place. */
	public synchronized void setAccount(String gid, Account account) {
		if (TextUtils.isEmpty(gid) || account == null) {
			return;
		}
		account.setGid(gid);
		int i = indexOf(gid);
		if (i < 0) {
			account.setPosition(accounts.size());
			accounts.add(account);
		} else {
			account.setPosition(i);
			accounts.set(i, account);
		}
		save(account);
	}

	/** Replaces the account with this gid; an unknown gid is ignored. */
	public synchronized void updateAccount(String gid, Account account) {
		if (account != null && indexOf(gid) >= 0) {
			setAccount(gid, account);
		}
	}

	public synchronized void removeAccount(Account account) {
		if (account == null || indexOf(account.getGid()) < 0) {
			return;
		}
		accounts.remove(indexOf(account.getGid()));
		helper.getWritableDatabase().delete(Account.ACCOUNT_TABLE_NAME, Account.GID + "=?",
				new String[] { account.getGid() });
		for (int i = 0; i < accounts.size(); i++) {
			accounts.get(i).setPosition(i);
			save(accounts.get(i));
		}
	}

	/** Forgets every account, in memory and in the table (another user signs in, or none has devices). */
	public synchronized void clearAccountList() {
		accounts.clear();
		helper.getWritableDatabase().delete(Account.ACCOUNT_TABLE_NAME, null, null);
	}

	/** Sign-out: forgets every account. */
	public void clear() {
		clearAccountList();
	}

	private int indexOf(String gid) {
		if (TextUtils.isEmpty(gid)) {
			return -1;
		}
		for (int i = 0; i < accounts.size(); i++) {
			if (gid.equals(accounts.get(i).getGid())) {
				return i;
			}
		}
		return -1;
	}

	private void save(Account a) {
		ContentValues v = new ContentValues();
		v.put(Account.GID, a.getGid());
		v.put(Account.USERNAME, a.getUsername());
		v.put(Account.PASSWD, a.getPasswd());
		v.put(Account.SELECTED, a.getSelected());
		v.put(Account.ATTRIBUTE, a.getAttribute());
		v.put(Account.POSITION, a.getPosition());
		v.put(Account.MODEL, a.getModel());
		v.put(Account.NICKNAME, a.getNickName());
		SQLiteDatabase db = helper.getWritableDatabase();
		if (db.update(Account.ACCOUNT_TABLE_NAME, v, Account.GID + "=?", new String[] { a.getGid() }) == 0) {
			db.insert(Account.ACCOUNT_TABLE_NAME, null, v);
		}
	}
}
