/*
 * Supplies the ListView that PullToRefreshBase wraps, with two centred labels as header and footer
 * rows, and tells the base when the list rests at its top or bottom edge. The base constructor
 * calls createRefreshableView and then onRefreshComplete, which uses getLabel, before this
 * constructor's body runs. So mHeader and mFooter are assigned there and have no initializers; an
 * initializer would reset them to null after super returns.
 */
package com.selnevik.custom.slipview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A ListView whose first (position 0) and last rows are the pull-down and pull-up labels.
 */
public class PullToRefreshListView extends PullToRefreshBase<ListView> {
	private TextView mHeader;
	private TextView mFooter;

	public PullToRefreshListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected ListView createRefreshableView(Context context) {
		ListView listView = new ListView(context);
		mHeader = newLabel(context);
		mFooter = newLabel(context);
		// The false flag makes the label rows unselectable, so taps on them are not treated as
		// list items.
		listView.addHeaderView(mHeader, null, false);
		listView.addFooterView(mFooter, null, false);
		return listView;
	}

	private static TextView newLabel(Context context) {
		TextView label = new TextView(context);
		label.setGravity(Gravity.CENTER);
		label.setPadding(0, 24, 0, 24);
		return label;
	}

	@Override
	protected TextView getLabel(int type) {
		return type == 1 ? mHeader : mFooter;
	}

	@Override
	protected boolean isReadyForPullDown() {
		ListView lv = getRefreshableView();
		// An empty list counts as at the top. Otherwise position 0 (the header) must be the first
		// visible row, with its top not above the top padding.
		return lv.getChildCount() == 0
				|| (lv.getFirstVisiblePosition() == 0 && lv.getChildAt(0).getTop() >= lv.getPaddingTop());
	}

	@Override
	protected boolean isReadyForPullUp() {
		ListView lv = getRefreshableView();
		int last = lv.getChildCount() - 1;
		// Mirrors the top check: an empty list, or the last visible position is the last row (the
		// footer) with its bottom inside the bottom padding.
		return last < 0 || (lv.getLastVisiblePosition() == lv.getCount() - 1
				&& lv.getChildAt(last).getBottom() <= lv.getHeight() - lv.getPaddingBottom());
	}
}
