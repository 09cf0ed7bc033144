/*
 * Builds SwitchButton, VerticalViewPager and SqqPullToRefreshView directly on a plain Application
 * set by @Config, so the app's own Application class is not created. drag feeds them synthetic
 * touches, and their listeners record in seen what they report. JUnit makes a new instance per
 * test, so seen starts empty each time.
 */
package com.selnevik.custom;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.Context;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.selnevik.custom.pulltorefresh.SqqPullToRefreshView;
import com.selnevik.custom.view.SwitchButton;
import com.selnevik.custom.view.VerticalPagerAdapter;
import com.selnevik.custom.view.VerticalViewPager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The rules the live view rests on: the privacy switch, the camera pager and pull-to-refresh. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CustomViewsTest {
	private final Context ctx = RuntimeEnvironment.getApplication();
	private final List<String> seen = new ArrayList<>();

	@Test
	public void switchTellsOnlyOfUserToggles() {
		SwitchButton sb = new SwitchButton(ctx);
		sb.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton b, boolean checked) {
				seen.add("" + checked);
			}
		});
		// setChecked from code must not reach the listener; a click then toggles the now checked
		// switch off and reports false.
		sb.setChecked(true);
		assertEquals(0, seen.size());
		sb.performClick();
		assertEquals("[false]", seen.toString());
	}

	@Test
	public void noPageAfterTheLastNorWhilePagingIsOff() {
		VerticalViewPager pager = new VerticalViewPager(ctx);
		pager.setAdapter(new VerticalPagerAdapter() {
			public int getCount() { return 2; }
			public boolean isViewFromObject(View v, Object o) { return v == o; }
			public Object instantiateItem(ViewGroup c, int position) {
				View page = new View(ctx);
				c.addView(page);
				return page;
			}
			public void destroyItem(ViewGroup c, int position, Object o) { c.removeView((View) o); }
		});
		// From the last page (1 of 2), a drag upward from y 400 to 100 asks for a page after it,
		// and the pager must stay at 1. With paging off, a drag downward toward page 0 must be
		// ignored as well.
		pager.setCurrentItem(1);
		drag(pager, 400, 100);
		assertEquals(1, pager.getCurrentItem());
		pager.setPagingEnabled(false);
		drag(pager, 100, 400);
		assertEquals(1, pager.getCurrentItem());
	}

	@Test
	public void pullingDownFarEnoughRefreshes() {
		SqqPullToRefreshView pull = new SqqPullToRefreshView(ctx);
		pull.addView(new View(ctx));
		pull.setOnRefreshListener(new SqqPullToRefreshView.OnRefreshListener() {
			public void onRefresh() { seen.add("refresh"); }
		});
		// A 40-pixel pull must report nothing; a 400-pixel pull must refresh exactly once.
		drag(pull, 0, 40);
		assertEquals(0, seen.size());
		drag(pull, 0, 400);
		assertEquals(1, seen.size());
	}

	/**
	 * One gesture at x 10: down at fromY, a single move straight to toY 50 ms later, and up there
	 * at 100 ms. With only one move the view sees the whole distance at once, with no intermediate
	 * positions.
	 */
	private static void drag(View v, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, toY, 0));
	}
}
