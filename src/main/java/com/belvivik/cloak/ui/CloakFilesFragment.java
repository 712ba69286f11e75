/*
 * Puts MainPagerAdapter's pages in a ViewPager with a SlidingTabLayout over it, and registers the
 * adapter for message updates while the view exists. The activity pushes unread counts through
 * setSentUnreadCount and setReceivedUnreadCount, which store them in the adapter and rebuild the
 * tabs. setCurrentPage and getCurrentFragment use the pager, so they work only after onCreateView
 * has run.
 */
package com.belvivik.cloak.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.belvivik.cloak.MessageHelper;
import com.belvivik.cloak.R;
import com.belvivik.ui.util.Constants;

/**
 * The main screen: the files, received and sent tabs over a pager.
 */
public class CloakFilesFragment extends Fragment {

	private MainPagerAdapter mAdapter;
	private ViewPager mViewPager;
	private SlidingTabLayout mTabs;

	/**
	 * The cast throws unless the host is a CloakFilesActivity.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// After recreation the activity learns of this fragment only here.
		((CloakFilesActivity) getActivity()).setMainFragment(this);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Made once per fragment, not per view, so counts stored in it survive the view being
		// destroyed and built again.
		mAdapter = new MainPagerAdapter(getActivity());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.cloak_files_fragment, container, false);
		mViewPager = (ViewPager) v.findViewById(R.id.pager);
		mViewPager.setAdapter(mAdapter);
		// Only on first creation: the intent's page, or the file list when it names none; a
		// recreated pager restores its own page.
		if (savedInstanceState == null) {
			mViewPager.setCurrentItem(getActivity().getIntent().getIntExtra(Constants.EX_PAGE, MainPagerAdapter.FILE_LIST_POS));
		}
		mTabs = (SlidingTabLayout) v.findViewById(R.id.tabs);
		mTabs.setViewPager(mViewPager);
		// Paired with the removal in onDestroyView, so the adapter is registered once per view.
		MessageHelper.getInstance(getActivity()).addMessageUpdateListener(mAdapter);
		return v;
	}

	@Override
	public void onDestroyView() {
		MessageHelper.getInstance(getActivity()).removeMessageUpdateListener(mAdapter);
		// Clearing mTabs is what lets updateTabs skip the rebuild between onDestroyView and the
		// next onCreateView.
		mTabs = null;
		super.onDestroyView();
	}

	/**
	 * The fragment of the page on screen.
	 */
	public Fragment getCurrentFragment() {
		// instantiateItem is bracketed by startUpdate and finishUpdate as PagerAdapter requires,
		// so the adapter can complete any work it begins for the lookup.
		mAdapter.startUpdate(mViewPager);
		Fragment f = (Fragment) mAdapter.instantiateItem(mViewPager, mViewPager.getCurrentItem());
		mAdapter.finishUpdate(mViewPager);
		return f;
	}

	public void setCurrentPage(int page) {
		mViewPager.setCurrentItem(page);
	}

	public void setSentUnreadCount(int unread) {
		mAdapter.setSentUnreadCount(unread);
		updateTabs();
	}

	public void setReceivedUnreadCount(int unread) {
		mAdapter.setReceivedUnreadCount(unread);
		updateTabs();
	}

	/** The counts may arrive while no view exists; the tabs then show them when built. */
	private void updateTabs() {
		if (mTabs != null) {
			mTabs.updateTabs();
		}
	}
}
