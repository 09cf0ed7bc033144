package com.selnevik.utils;

import android.os.Handler;
import android.os.Looper;

import de.greenrobot.event.EventBus;

/** The application's event bus (EventBus 2), with a delayed post. */
public class EventBusFactory extends EventBus {

	private static EventBusFactory instance;

	private EventBusFactory() {
	}

	public static synchronized EventBusFactory getInstance() {
		if (instance == null) {
			instance = new EventBusFactory();
		}
		return instance;
	}

	public static void postEvent(Object event) {
		getInstance().post(event);
	}

	/** Posts the event from the main thread after delayMillis. */
	public void postDelayed(final Object event, long delayMillis) {
		new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
			@Override
			public void run() {
				post(event);
			}
		}, delayMillis);
	}
}
