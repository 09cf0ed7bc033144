/*
 * Stand-in for Play services' Task (not available here): an already successful task whose listeners are
 * called on the main thread, as Play services does.
 */
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

public class Task<T> {

	private final T result;

	public Task(T result) {
		this.result = result;
	}

	public boolean isSuccessful() {
		return true;
	}

	public T getResult() {
		return result;
	}

	public Task<T> addOnCompleteListener(final OnCompleteListener<T> listener) {
		new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
		return this;
	}
}
