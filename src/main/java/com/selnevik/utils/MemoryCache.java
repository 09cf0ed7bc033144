package com.selnevik.utils;

import java.util.HashMap;
import java.util.Map;

/** Values the devices report while the app runs (key deviceId + name, e.g. "c130..priv_mode"). */
public class MemoryCache {

	private final Map<String, String> map = new HashMap<String, String>();

	public synchronized String get(String key) {
		return map.get(key);
	}

	public synchronized void set(String key, String value) {
		map.put(key, value);
	}
}
