package com.selnevik.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.nio.charset.Charset;

/** Keeps an EditText's text within MAX_BYTES bytes of UTF-8 by dropping what was just typed past it. */
public class ByteLimitWatcher implements TextWatcher {

	private static final int MAX_BYTES = 32;

	private static final Charset UTF8 = Charset.forName("UTF-8");

	private int start;
	private int count;

	/** @param editText the field this watcher is added to */
	public ByteLimitWatcher(EditText editText) {
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		this.start = start;
		this.count = count;
	}

	@Override
	public void afterTextChanged(Editable s) {
		// deleting below calls this watcher again, which rewrites start and count: use copies
		int first = start;
		int end = Math.min(start + count, s.length());
		while (end > first && s.toString().getBytes(UTF8).length > MAX_BYTES) {
			int from = end - 1;
			if (from > first && Character.isLowSurrogate(s.charAt(from)) && Character.isHighSurrogate(s.charAt(from - 1))) {
				from--;
			}
			s.delete(from, end);
			end = from;
		}
	}
}
