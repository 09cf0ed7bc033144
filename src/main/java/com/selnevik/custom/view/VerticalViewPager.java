/*
 * Keeps at most one adapter object alive. mCurItem and mCurObject track it: destroyCurrent hands
 * it back to the adapter, and populate creates it when missing and marks it primary. setAdapter
 * and setCurrentItem destroy, then move, then populate. dataSetChanged destroys and moves only
 * when the page no longer exists. onInterceptTouchEvent and onTouchEvent share track. A drag past
 * the touch slop is claimed from children and ancestors, and lifting after more than three slops
 * moves one page. Paging needs at least two pages and both enable flags.
 */
package com.selnevik.custom.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Shows one page of its adapter at a time, filling the view. A vertical drag changes the page:
 * up to the next one, down to the previous one. Only the shown page exists; setAdapter shows
 * page 0 without calling onPageSelected, as ViewPager does.
 */
public class VerticalViewPager extends FrameLayout {

	public interface OnPageChangeListener {
		void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

		void onPageSelected(int position);

		void onPageScrollStateChanged(int state);
	}

	/**
	 * Only these two states are reported; page changes happen at once, with no settling phase.
	 */
	public static final int SCROLL_STATE_IDLE = 0;
	public static final int SCROLL_STATE_DRAGGING = 1;

	private VerticalPagerAdapter mAdapter;
	private OnPageChangeListener mListener;
	private int mCurItem;
	/** The adapter's object for mCurItem, or null when there is no page. */
	private Object mCurObject;
	private boolean mPagingEnabled = true;
	private final int mTouchSlop;
	private float mDownY;
	private boolean mDragging;

	public VerticalViewPager(Context context) {
		this(context, null);
	}

	public VerticalViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(VerticalPagerAdapter adapter) {
		if (mAdapter != null) {
			// Destroyed while mAdapter still refers to the old adapter, because destroyCurrent
			// calls through mAdapter. The adapter is then unhooked so its notifyDataSetChanged no
			// longer reaches this pager.
			destroyCurrent();
			mAdapter.setPager(null);
		}
		mAdapter = adapter;
		mCurItem = 0;
		if (adapter != null) {
			adapter.setPager(this);
			populate();
		}
	}

	public void setOnPageChangeListener(OnPageChangeListener listener) {
		mListener = listener;
	}

	public void setPagingEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	public int getCurrentItem() {
		return mCurItem;
	}

	/** Shows page item (when it exists and differs), then calls onPageSelected. */
	public void setCurrentItem(int item) {
		// Out-of-range targets and the current page are ignored. A drag beyond the first or last
		// page therefore changes nothing and fires no onPageSelected.
		if (mAdapter == null || item == mCurItem || item < 0 || item >= mAdapter.getCount()) {
			return;
		}
		destroyCurrent();
		mCurItem = item;
		populate();
		if (mListener != null) {
			mListener.onPageSelected(item);
		}
	}

	/**
	 * Reached through VerticalPagerAdapter.notifyDataSetChanged, which setAdapter hooks to this
	 * pager, so mAdapter is set here.
	 */
	void dataSetChanged() {
		int count = mAdapter.getCount();
		// Example: on page 4 with the count dropping to 3, page 4 is destroyed and page 2 is
		// created. With a count of 0, mCurItem becomes 0 and populate creates nothing, leaving a
		// null primary item. A page that still exists is kept, not recreated.
		if (mCurItem >= count) {
			destroyCurrent();
			mCurItem = Math.max(0, count - 1);
		}
		populate();
	}

	private void destroyCurrent() {
		if (mCurObject != null) {
			mAdapter.destroyItem(this, mCurItem, mCurObject);
			mCurObject = null;
		}
	}

	private void populate() {
		// Creates the page only when none is held and the position exists, so calling populate
		// again just re-sends the primary item.
		if (mCurObject == null && mCurItem < mAdapter.getCount()) {
			mCurObject = mAdapter.instantiateItem(this, mCurItem);
		}
		mAdapter.setPrimaryItem(this, mCurItem, mCurObject);
	}

	private boolean canPage() {
		return mPagingEnabled && isEnabled() && mAdapter != null && mAdapter.getCount() > 1;
	}

	/** Lets a pull-to-refresh parent know whether a downward drag belongs to the pager. */
	@Override
	public boolean canScrollVertically(int direction) {
		if (mAdapter == null) {
			return false;
		}
		// A negative direction asks about an earlier page. On page 0 this is false, so a
		// pull-to-refresh parent may start its pull; on later pages the parent leaves the drag to
		// the pager.
		return direction < 0 ? mCurItem > 0 : mCurItem < mAdapter.getCount() - 1;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		// With paging off, touches go to the page and this view does not consume them.
		if (!canPage()) {
			return false;
		}
		// onTouchEvent tracks too, because once intercept returns true, later events of the
		// gesture go straight to onTouchEvent.
		track(ev);
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canPage()) {
			return false;
		}
		track(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			// dy is negative for an upward drag, which moves to the next page. Example: with a
			// slop of 16 px, lifting 60 px above the down point gives -60, beyond 48, so the pager
			// goes to mCurItem + 1.
			float dy = ev.getY() - mDownY;
			if (Math.abs(dy) > 3 * mTouchSlop) {
				setCurrentItem(mCurItem + (dy < 0 ? 1 : -1));
			}
		}
		// Returning true keeps the gesture here, so MOVE and UP still arrive when no child took
		// the DOWN.
		return true;
	}

	private void track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mDragging = false;
			break;
		case MotionEvent.ACTION_MOVE:
			// The first move beyond the slop in either direction claims the drag.
			// requestDisallowInterceptTouchEvent stops ancestors, such as a refresh wrapper, from
			// taking it for the rest of the gesture.
			if (!mDragging && Math.abs(ev.getY() - mDownY) > mTouchSlop) {
				mDragging = true;
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				scrollState(SCROLL_STATE_DRAGGING);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// IDLE is sent only after track has sent DRAGGING for this drag.
			if (mDragging) {
				mDragging = false;
				scrollState(SCROLL_STATE_IDLE);
			}
			break;
		default:
			break;
		}
	}

	private void scrollState(int state) {
		if (mListener != null) {
			mListener.onPageScrollStateChanged(state);
		}
	}
}
