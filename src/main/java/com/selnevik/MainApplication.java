package com.selnevik;

import android.app.Application;

import com.selnevik.database.Account;
import com.selnevik.utils.MemoryCache;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The application: holds the caches, the device accounts and the share lists. */
public class MainApplication extends Application {

	public static MainApplication mApp;

	/** The device accounts of the signed-in user (a field named like its type, as callers use it). */
	public static com.selnevik.database.AccountManager AccountManager;

	/** E-mail of the friend whose share is open in AddFriendFragment; "" = adding a new share. */
	public static String SHARE_USER = "";

	/** Device whose share settings AcessSettingFragment edits. */
	public static String SHARE_GID = "";

	/** Devices already offered an optional firmware update in this run. */
	public static List<String> mAuthDeviceUpdateList = new ArrayList<String>();

	/** "1" while MainActivity runs, so FCM messages raise no notification; null otherwise. */
	public String isSendGCMNotifiaction;

	private Cache mCache;
	private MemoryCache mMemoryCache;
	private Account mAccount;

	/** My devices shared per friend e-mail. */
	private final Map<String, List<AMShareDevice>> mShareList = new HashMap<String, List<AMShareDevice>>();
	/** The friends I share with (e-mails). */
	private final List<String> mShareUserList = new ArrayList<String>();
	/** Devices picked for a share that is being added. */
	private final List<AMShareDevice> mForShareUserList = new ArrayList<AMShareDevice>();

	@Override
	public void onCreate() {
		super.onCreate();
		mApp = this;
		SystemUtility.context = this;
		mCache = new Cache(this);
		mMemoryCache = new MemoryCache();
		AccountManager = new com.selnevik.database.AccountManager(this);
	}

	public static MainApplication getInstance() {
		return mApp;
	}

	public Cache getCache() {
		return mCache;
	}

	public MemoryCache getMemoryCache() {
		return mMemoryCache;
	}

	/** The device a push notification opened. */
	public void setAccount(Account account) {
		mAccount = account;
	}

	public Map<String, List<AMShareDevice>> getSareList() {
		return mShareList;
	}

	public List<String> getSareUserList() {
		return mShareUserList;
	}

	public List<AMShareDevice> getForSareUserList() {
		return mForShareUserList;
	}
}
