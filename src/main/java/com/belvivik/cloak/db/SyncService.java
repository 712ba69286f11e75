/*
 * Hosts the sync adapter the system binds to; each sync the system runs calls
 * MessageHelper.fetchLatest and nothing else.
 */
package com.belvivik.cloak.db;

import android.accounts.Account;
import android.app.Service;
import android.content.AbstractThreadedSyncAdapter;
import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.content.SyncResult;
import android.os.Bundle;
import android.os.IBinder;

import com.belvivik.cloak.MessageHelper;

/**
 * Runs the message sync that CloakActivity asks for: each sync fetches the latest messages.
 */
public class SyncService extends Service {

	private SyncAdapter mSyncAdapter;

	@Override
	public void onCreate() {
		// The application context keeps the adapter from holding on to this service.
		mSyncAdapter = new SyncAdapter(getApplicationContext());
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mSyncAdapter.getSyncAdapterBinder();
	}

	private static class SyncAdapter extends AbstractThreadedSyncAdapter {

		SyncAdapter(Context context) {
			// true lets the base class handle initialization requests itself by marking the
			// account syncable.
			super(context, true);
		}

		@Override
		public void onPerformSync(Account account, Bundle extras, String authority, ContentProviderClient provider,
				SyncResult syncResult) {
			// Account, extras, authority, provider and syncResult are all ignored, so the sync
			// reports no errors or counts to the system.
			MessageHelper.fetchLatest(getContext());
		}
	}
}
