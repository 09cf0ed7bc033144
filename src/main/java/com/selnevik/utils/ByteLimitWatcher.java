package com.selnevik.utils;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import com.selnevik.SystemUtility;

/** Keeps an EditText's text within 32 bytes of UTF-8 (SystemUtility.limitEditTextSize). */
public class ByteLimitWatcher implements TextWatcher {

	private final EditText editText;

	/** @param editText the field this watcher is added to */
	public ByteLimitWatcher(EditText editText) {
		this.editText = editText;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}

	@Override
	public void afterTextChanged(Editable s) {
		SystemUtility.limitEditTextSize(editText);
	}
}
