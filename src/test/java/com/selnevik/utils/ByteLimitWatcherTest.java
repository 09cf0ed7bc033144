package com.selnevik.utils;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device name keeps to 32 bytes of UTF-8; what was typed past that is dropped, not the rest. */
@RunWith(RobolectricTestRunner.class)
public class ByteLimitWatcherTest {

	@Test
	public void typingPastTheLimitDropsOnlyTheNewText() {
		EditText et = new EditText(RuntimeEnvironment.getApplication());
		et.addTextChangedListener(new ByteLimitWatcher(et));
		et.setText("Camera");
		et.getText().append("\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9"); // 2 bytes each
		assertEquals("Camera\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9\u00e9", et.getText().toString());

		String full = et.getText().toString();
		et.getText().insert(0, "X");
		assertEquals(full, et.getText().toString());
		et.setText("Garden");
		et.getText().insert(3, "\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00"); // 4 bytes each
		assertEquals("Gar\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00den", et.getText().toString());
	}
}
