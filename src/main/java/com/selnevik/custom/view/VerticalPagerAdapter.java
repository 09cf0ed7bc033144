package com.selnevik.custom.view;

import android.view.View;
import android.view.ViewGroup;

/**
 * Supplies the pages of a VerticalViewPager, like PagerAdapter: one object per position, made by
 * instantiateItem and removed by destroyItem. The page the pager shows is the primary item.
 */
public abstract class VerticalPagerAdapter {
	private View mPrimaryItem;
	private VerticalViewPager mPager;

	public abstract int getCount();

	public abstract boolean isViewFromObject(View view, Object object);

	/** Adds the page for position to container and returns its key object. */
	public abstract Object instantiateItem(ViewGroup container, int position);

	public abstract void destroyItem(ViewGroup container, int position, Object object);

	/** Called by the pager with the page it now shows. */
	public void setPrimaryItem(ViewGroup container, int position, Object object) {
		mPrimaryItem = object instanceof View ? (View) object : null;
	}

	/** The page the pager shows, or null before it shows one. */
	public View getPrimaryItem() {
		return mPrimaryItem;
	}

	/** The count may have changed: the pager keeps its page if it still exists. */
	public void notifyDataSetChanged() {
		if (mPager != null) {
			mPager.dataSetChanged();
		}
	}

	void setPager(VerticalViewPager pager) {
		mPager = pager;
	}
}
