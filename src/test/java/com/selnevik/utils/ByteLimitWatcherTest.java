/*
 * Attaches ByteLimitWatcher to an EditText, then appends past the limit in one edit.
 */
package com.selnevik.utils;

import static org.junit.Assert.assertEquals;

import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A device name keeps to 32 bytes of UTF-8, cut at a whole character. */
@RunWith(RobolectricTestRunner.class)
public class ByteLimitWatcherTest {

	@Test
	public void typingPastTheLimitCutsWholeCharacters() {
		EditText et = new EditText(RuntimeEnvironment.getApplication());
		et.addTextChangedListener(new ByteLimitWatcher(et));
		et.setText("Camera");
		// Camera is 6 bytes, six emoji bring it to 30, and a seventh would reach 34, so it goes
		// whole rather than leaving half a surrogate pair.
		et.getText().append("\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00"); // 4 bytes each
		assertEquals("Camera\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00\ud83d\ude00", et.getText().toString());
	}
}
