/*
 * Inflates each layout constant that reflection finds on R.layout under a Material light theme,
 * and fails with the layout's name when inflation returns null or throws.
 */
package com.selnevik;

import static org.junit.Assert.assertNotNull;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;

import com.era.ip116plus.R;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout inflates with the app's theme (its view classes, drawables and strings resolve). */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

	@Test
	public void everyLayoutInflates() throws Exception {
		ContextThemeWrapper ctx = new ContextThemeWrapper(RuntimeEnvironment.getApplication(),
				android.R.style.Theme_Material_Light_NoActionBar);
		LayoutInflater inflater = LayoutInflater.from(ctx);
		// The parent only supplies layout params; with attachToRoot false no view is added to it,
		// so it stays empty across iterations.
		FrameLayout parent = new FrameLayout(ctx);
		for (Field f : R.layout.class.getFields()) {
			try {
				assertNotNull(f.getName(), inflater.inflate(f.getInt(null), parent, false));
			} catch (RuntimeException e) {
				// Rethrown as an AssertionError so the failing layout's name appears with the
				// original cause.
				throw new AssertionError("layout " + f.getName(), e);
			}
		}
	}
}
