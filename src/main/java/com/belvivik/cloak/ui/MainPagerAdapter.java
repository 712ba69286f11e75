/*
 * Supplies three tab pages: a file list at position 0 and two message lists, received and sent,
 * which share one fragment class told apart by an inbox flag argument. Titles, icons and text
 * colour are looked up by position for the sliding tab strip. Unread counts are pushed in through
 * onNewMessageReceived or the two setters and added to the two message tab titles. A count change
 * shows only the next time the tab strip reads the title.
 */
package com.belvivik.cloak.ui;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;

import com.belvivik.cloak.MessageHelper;
import com.belvivik.cloak.R;

public class MainPagerAdapter extends FragmentPagerAdapter implements SlidingTabLayout.IconPageAdapter, MessageHelper
		.MessageUpdateListener {


	public static final int NUM_PAGES = 3;
	public static final int FILE_LIST_POS = 0;
	public static final int RECEIVED_POS = 1;
	public static final int SENT_POS = 2;

	/**
	 * Holds whichever page getItem created last, and is overwritten on every call.
	 */
	public Fragment fragment;

	private FragmentActivity context;
	private int sentUnread = 0;
	private int receviedUnread = 0;

	public MainPagerAdapter(@NonNull FragmentActivity context) {
		super(context.getSupportFragmentManager());
		this.context = context;
	}

	@Override
	public Fragment getItem(int position) {
		if (position == FILE_LIST_POS) {
			fragment = new FileFragment();
		} else {
			fragment = new MessageFragment();
			Bundle args = new Bundle();
			// Position 1 gets inbox true and position 2 gets false, which MessageFragment reads in
			// onCreate.
			args.putBoolean(MessageFragment.EX_INBOX, position == RECEIVED_POS);
			fragment.setArguments(args);
		}
		return fragment;
	}

	@Override
	public int getCount() {
		return NUM_PAGES;
	}


	@Override
	public CharSequence getPageTitle(int position) {

		String title;

		switch (position) {
			case RECEIVED_POS:
				title = context.getString(R.string.approvals);
				// A zero count leaves the bare title; with 3 unread the title becomes the
				// approvals string followed by " (3)".
				if (receviedUnread > 0)
					title += " (" + receviedUnread + ")";
				break;
			case FILE_LIST_POS:
				title = context.getString(R.string.files);
				break;
			case SENT_POS:
				title = context.getString(R.string.requests);
				if (sentUnread > 0)
					title += " (" + sentUnread + ")";
				break;
			default:
				title = context.getString(R.string.files);
				break;
		}

		return title;
	}

	@Override
	public Drawable[] getDrawables(int position) {

		int iconRes;

		Drawable[] drawables = null;
		switch (position) {
			case FILE_LIST_POS:
				iconRes = R.drawable.file;
				break;
			case RECEIVED_POS:
				iconRes = R.drawable.inbox;
				break;
			case SENT_POS:
				iconRes = R.drawable.outbox;
				break;
			default:
				// Unknown positions get a null array, so no icon is drawn for them.
				return drawables;
		}

		Drawable icon = context.getResources().getDrawable(iconRes);
		// Four slots with only the first set, matching a compound-drawable array of four sides.
		drawables = new Drawable[]{icon, null, null, null};

		return drawables;
	}

	@Override
	public int getTextColor(int position) {
		return context.getResources().getColor(R.color.white);
	}

	@Override
	public void onNewMessageReceived(int requests, int responses) {
		// Responses count toward the sent tab and requests toward the received tab.
		this.sentUnread = responses;
		this.receviedUnread = requests;
	}


	public void setSentUnreadCount(int unread) {
		this.sentUnread = unread;
	}

	public void setReceivedUnreadCount(int unread) {
		this.receviedUnread = unread;
	}
}
