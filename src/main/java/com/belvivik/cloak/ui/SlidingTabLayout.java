/*
 * Builds one TextView per adapter page in a horizontal strip inside the scroll view. setViewPager
 * links the pager and builds the tabs; after that a page change highlights and scrolls to the
 * matching tab, and a tap on a tab moves the pager. updateTabs rebuilds the whole strip, so it
 * must be called whenever titles, icons or colours change. An adapter implementing IconPageAdapter
 * also sets each tab's drawables and text colour.
 */
package com.belvivik.cloak.ui;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.belvivik.cloak.R;

/**
 * A row of tabs, one per page of a ViewPager. A tap on a tab shows its page, and the tab of the
 * current page is highlighted.
 */
public class SlidingTabLayout extends HorizontalScrollView {

	/**
	 * An adapter that also gives each tab its compound drawables (left, top, right, bottom; null
	 * for none) and its text colour.
	 */
	public interface IconPageAdapter {
		Drawable[] getDrawables(int position);

		int getTextColor(int position);
	}

	private final LinearLayout mTabStrip;
	private ViewPager mViewPager;

	public SlidingTabLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Stretches the strip to the view's width, so the weighted tabs share the full width when
		// they fit.
		setFillViewport(true);
		mTabStrip = new LinearLayout(context);
		addView(mTabStrip, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
	}

	/**
	 * Must be called before updateTabs, which reads mViewPager, and the pager must already have
	 * its adapter.
	 */
	public void setViewPager(ViewPager viewPager) {
		mViewPager = viewPager;
		viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				selectTab(position);
			}
		});
		updateTabs();
	}

	/**
	 * Builds the tabs again from the pager's adapter, so changed titles show.
	 */
	public void updateTabs() {
		mTabStrip.removeAllViews();
		PagerAdapter adapter = mViewPager.getAdapter();
		// 8 dp in pixels: at density 2.0 this is 16 px, used left and right of the text and
		// between drawable and text.
		int padding = (int) (8 * getResources().getDisplayMetrics().density);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setPadding(padding, 0, padding, 0);
			tab.setCompoundDrawablePadding(padding);
			if (adapter instanceof IconPageAdapter) {
				IconPageAdapter iconAdapter = (IconPageAdapter) adapter;
				Drawable[] d = iconAdapter.getDrawables(i);
				if (d != null) {
					// The array must have four entries, in the order left, top, right, bottom.
					tab.setCompoundDrawablesWithIntrinsicBounds(d[0], d[1], d[2], d[3]);
				}
				tab.setTextColor(iconAdapter.getTextColor(i));
			}
			// A final copy of the loop index for the click listener to capture.
			final int position = i;
			tab.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					mViewPager.setCurrentItem(position);
				}
			});
			// Width 0 with weight 1 gives every tab an equal share of the strip.
			mTabStrip.addView(tab, new LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT, 1f));
		}
		// The rebuilt tabs start unhighlighted, so the current page's tab is selected again.
		selectTab(mViewPager.getCurrentItem());
	}

	private void selectTab(int position) {
		for (int i = 0; i < mTabStrip.getChildCount(); i++) {
			View tab = mTabStrip.getChildAt(i);
			tab.setSelected(i == position);
			tab.setBackgroundResource(i == position ? R.color.tab_selected : android.R.color.transparent);
		}
		// For a position past the last tab getChildAt returns null and the scroll is skipped.
		View selected = mTabStrip.getChildAt(position);
		if (selected != null) {
			smoothScrollTo(selected.getLeft(), 0);
		}
	}
}
