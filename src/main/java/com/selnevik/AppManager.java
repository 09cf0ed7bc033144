package com.selnevik;

import android.app.Activity;

import java.util.Stack;

/** Stack of the activities that register themselves (MainActivity); the top one is current. */
public class AppManager {

	private static final AppManager instance = new AppManager();

	private final Stack<Activity> activityStack = new Stack<Activity>();

	private AppManager() {
	}

	public static AppManager getAppManager() {
		return instance;
	}

	public synchronized void addActivity(Activity activity) {
		activityStack.remove(activity);
		activityStack.push(activity);
	}

	public synchronized void removeActivity(Activity activity) {
		activityStack.remove(activity);
	}

	/** @return the last added activity still tracked, or null when none is */
	public synchronized Activity currentActivity() {
		return activityStack.isEmpty() ? null : activityStack.peek();
	}
}
