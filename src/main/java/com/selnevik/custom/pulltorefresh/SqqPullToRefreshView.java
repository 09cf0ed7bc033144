package com.selnevik.custom.pulltorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * Wraps one content view. Pulling it down (when the content cannot scroll up) past a threshold
 * and letting go shows a spinner at the top and calls onRefresh; setRefreshing(false) hides it.
 * A disabled view passes every touch to its content.
 */
public class SqqPullToRefreshView extends FrameLayout {

	public interface OnRefreshListener {
		void onRefresh();
	}

	private OnRefreshListener mListener;
	private final ProgressBar mSpinner;
	private boolean mRefreshing;
	private final int mTouchSlop;
	/** Pull (after halving) that triggers a refresh. */
	private final int mThreshold;
	private float mDownY;
	private boolean mPulling;

	public SqqPullToRefreshView(Context context) {
		this(context, null);
	}

	public SqqPullToRefreshView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mThreshold = (int) (64 * context.getResources().getDisplayMetrics().density);
		mSpinner = new ProgressBar(context);
		mSpinner.setVisibility(View.GONE);
		addView(mSpinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
				Gravity.TOP | Gravity.CENTER_HORIZONTAL));
	}

	/** The wrapped view: the first child that is not the spinner. */
	private View content() {
		for (int i = 0; i < getChildCount(); i++) {
			if (getChildAt(i) != mSpinner) {
				return getChildAt(i);
			}
		}
		return null;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void setRefreshing(boolean refreshing) {
		mRefreshing = refreshing;
		mSpinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
		if (refreshing) {
			mSpinner.bringToFront();
		}
	}

	private boolean canPull() {
		View content = content();
		return isEnabled() && !mRefreshing && content != null && !content.canScrollVertically(-1);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			return false;
		}
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mPulling = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && ev.getY() - mDownY > mTouchSlop) {
			mPulling = true;
		}
		return mPulling;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!canPull()) {
			return false;
		}
		float pull = Math.max(0, (ev.getY() - mDownY) / 2);
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			break;
		case MotionEvent.ACTION_MOVE:
			content().setTranslationY(Math.min(pull, 2 * mThreshold));
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			content().setTranslationY(0);
			mPulling = false;
			if (ev.getActionMasked() == MotionEvent.ACTION_UP && pull >= mThreshold) {
				setRefreshing(true);
				if (mListener != null) {
					mListener.onRefresh();
				}
			}
			break;
		default:
			break;
		}
		return true;
	}
}
