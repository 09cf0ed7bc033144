package com.selnevik.custom.slipview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.era.ip116plus.R;

/**
 * Wraps a scrolling view. A drag that starts with the view at its top and moves down by more than
 * PULL_DP is a pull-down (refresh type 1); one that starts at its bottom and moves up is a pull-up
 * (type 2). Either calls the listener when the finger lifts; the owner ends it with
 * onRefreshComplete.
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {
	private static final int PULL_DP = 60;
	private T mRefreshableView;
	private OnRefreshListener mListener;
	private int mRefreshType = 0;
	private float mDownY;
	private boolean mCanPullDown;
	private boolean mCanPullUp;

	public interface OnRefreshListener {
		void onRefresh();
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
		mRefreshableView = createRefreshableView(context);
		addView(mRefreshableView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		onRefreshComplete();
	}

	protected abstract T createRefreshableView(Context context);

	protected abstract boolean isReadyForPullDown();

	protected abstract boolean isReadyForPullUp();

	/** The text shown at the top (type 1) or bottom (type 2) of the view. */
	protected abstract TextView getLabel(int type);

	public final T getRefreshableView() {
		return mRefreshableView;
	}

	/** 1 after a pull-down, 2 after a pull-up. */
	public int getRefreshType() {
		return mRefreshType;
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		mListener = listener;
	}

	public void onRefreshComplete() {
		getLabel(1).setText(R.string.hist_pull_down);
		getLabel(2).setText(R.string.hist_pull_up);
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mDownY = ev.getY();
			mCanPullDown = isReadyForPullDown();
			mCanPullUp = isReadyForPullUp();
		} else if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
			float dy = ev.getY() - mDownY;
			int pull = PULL_DP * getResources().getDisplayMetrics().densityDpi / 160;
			int type = (dy > pull && mCanPullDown) ? 1 : (dy < -pull && mCanPullUp) ? 2 : 0;
			if (type != 0) {
				mRefreshType = type;
				getLabel(type).setText(R.string.hist_loading);
				if (mListener != null) {
					mListener.onRefresh();
				}
			}
		}
		return super.dispatchTouchEvent(ev);
	}
}
