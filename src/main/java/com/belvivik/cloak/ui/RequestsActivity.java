/*
 * Shows the requests screen as a ViewPager and keeps track of which page is open across restarts.
 * Launching with the page extra logs an analytics event and opens that page.
 */
package com.belvivik.cloak.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.view.ViewPager;

import com.belvivik.cloak.R;
import com.flurry.android.FlurryAgent;

public class RequestsActivity extends CloakActivity {

	public static final String EX_PAGE = "ex_page";

	private static final String EX_RECEIVED = "ex_received";
	private static final String EX_SENT = "ex_sent";

	private ViewPager viewPager;

	private int page = 0;

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		setContentView(R.layout.pager_view);
		viewPager = (ViewPager) findViewById(R.id.pager);
		if (saved != null) {
			// A restored activity uses the saved page, or page 1 if none was saved; a fresh launch
			// uses the intent extra, or page 0.
			page = saved.getInt(EX_PAGE, 1);
		}
		else {
			if (getIntent().hasExtra(EX_PAGE)) {
				FlurryAgent.logEvent("ui_check_message_notif");
			}
			page = getIntent().getIntExtra(EX_PAGE, page);
		}
		viewPager.setCurrentItem(page);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putInt(EX_PAGE, viewPager.getCurrentItem());
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {

	}
}
