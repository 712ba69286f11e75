/*
 * Loads the device's e-mail contact rows on a background AsyncTask and refills the
 * application-wide contact list and its original copy, reporting progress to TaskCallbacks. The
 * fragment retains itself, so the task and the mRunning flag survive while the Activity is
 * recreated. start launches a task only when none is running, cancel stops it, and onDestroy calls
 * cancel. Each task lifecycle hook forwards to the callbacks when they are set. onCancelled and
 * onPostExecute then clear mRunning so the fragment can be started again.
 */
package com.belvivik.cloak.ui.contact;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import com.belvivik.cloak.CloakApplication;
import com.belvivik.util.ResourceUtil;
import com.belvivik.util.StringUtil;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 
 * This Fragment manages a single background task and retains itself across
 * configuration changes.
 */
public class FetchContactsTaskFragment extends Fragment {
	
	protected Logger logger = LoggerFactory.getLogger(getClass().getSimpleName());
	
	/**
	 * Callback interface through which the fragment can report the task's
	 * progress and results back to the Activity.
	 */
	public interface TaskCallbacks {
		void onPreExecute();
		void onProgressUpdate(Integer... progress);
		void onCancelled();
		void onPostExecute();
	}

	/**
	 * API level 11 is Honeycomb; this flag chooses the sort column used in the query.
	 */
	private static final boolean IS_HONEYCOMB = Build.VERSION.SDK_INT >= 11;
	
	private TaskCallbacks mCallbacks;
	private FetchContactsTask mTask;
	/**
	 * Set by start and onPreExecute, cleared by cancel, onCancelled and onPostExecute; start
	 * checks it so only one task runs at a time.
	 */
	private boolean mRunning;
	
	/**
	 * On API 11 and later the contacts sort key is used, otherwise the plain display name.
	 */
	private String SORT_ORDER = IS_HONEYCOMB ? ContactsContract.Contacts.SORT_KEY_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;

	/**
	 * Creates the fragment with the callbacks that receive the task's
	 * progress and results.
	 */
    @NonNull
	public static FetchContactsTaskFragment newInstance(TaskCallbacks callbacks) {
		// The callbacks live in a field, not in the arguments bundle, so a fragment rebuilt from
		// saved state has none until setCallbacks is called.
		FetchContactsTaskFragment f = new FetchContactsTaskFragment();
        f.setCallbacks(callbacks);
        return f;
	}

	public void setCallbacks(TaskCallbacks callbacks) {
		// May be null; every task hook checks for null before calling, so a detached Activity can
		// pass null and the task keeps running.
		mCallbacks = callbacks;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	/**
	 * Retains this fragment across configuration changes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mTask and mRunning alive across rotation instead of
		// starting a fresh fragment.
		setRetainInstance(true);
	}
	
	public ArrayList<ContactInfo> getContactList() {
		// Returns the list held by CloakApplication itself; readEmails clears and refills it in
		// place, so callers see it change while the task runs.
		ArrayList<ContactInfo> list = CloakApplication.getInstance().getContactList();
		return list;
	}
	
	public ArrayList<ContactInfo> getOriginalContactList() {
		ArrayList<ContactInfo> list = CloakApplication.getInstance().getOriginalContactList();
		return list;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		cancel();
	}

	/**
	 * Start the background task.
	 */
	public void start() {
		if (!mRunning) {
			mTask = new FetchContactsTask();
			if (Build.VERSION.SDK_INT >= 11) {
				// On API 11 and later plain execute runs tasks one at a time on a single thread;
				// the thread pool lets this load run alongside other AsyncTasks.
				mTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
			} else {
				mTask.execute();
			}

			// Set here as well as in onPreExecute so isRunning is already true when start returns.
			mRunning = true;
		}
	}

	/**
	 * Cancel the background task.
	 */
	public void cancel() {
		if (mRunning) {
			// cancel(false) does not interrupt the thread; the loop in readEmails stops at its
			// next isCancelled check, and onCancelled runs instead of onPostExecute.
			mTask.cancel(false);
			mTask = null;
			mRunning = false;
		}
	}

	/**
	 * Returns the current state of the background task.
	 */
	public boolean isRunning() {
		return mRunning;
	}

	private class FetchContactsRunnable implements Runnable {
        @Override
        public void run() {

        }
	}

	/**
	 * Reads the e-mail contacts in the background and reports its progress
	 * to the callbacks, if any.
	 */
	private class FetchContactsTask extends AsyncTask<Void, Integer, Long> {

		/**
		 * Shared between readEmails and doInBackground: index counts added addresses, max holds
		 * the cursor's row count.
		 */
		private int index;
		private int max;

		@Override
		protected void onPreExecute() {
			if (mCallbacks != null) {
				mCallbacks.onPreExecute();
			}
			mRunning = true;
			index = 0;
		}

		/**
		 * Walks every e-mail row and builds one ContactInfo per address not yet in displayEmails.
		 * A null cursor returns before the lists are cleared, so their previous contents stay.
		 */
		private void readEmails(Cursor cursor, @NonNull List<String> displayEmails) {		
			String EMAIL_CONTACT_ID;
			String EMAIL_DISPLAY_NAME;
			String EMAIL_DATA;
			if (cursor == null) {
				return;
			}

			// Clearing both lists first keeps repeated runs from piling up entries.
			getContactList().clear();			
			getOriginalContactList().clear();
			
			EMAIL_CONTACT_ID = "contact_id";
			EMAIL_DISPLAY_NAME = "display_name";
			EMAIL_DATA = "data1";
			logger.debug("count: {}", cursor.getCount());
			// max counts all rows, duplicates included, while index grows only for new addresses:
			// five rows with one address repeated end with index 4 and max 5.
			max = cursor.getCount();
			if (cursor.getCount() > 0) {
				while (cursor.moveToNext()) {
					ContactInfo contactInfo = new ContactInfo();
					String email = cursor.getString(cursor.getColumnIndex(EMAIL_DATA));
					String name = cursor.getString(cursor.getColumnIndex(EMAIL_DISPLAY_NAME));
					logger.debug("Adding email:{}, name:{}", email, name);
					
					// Duplicates are detected by exact string match against every address seen so
					// far.
					if (!displayEmails.contains(email)) {
						displayEmails.add(email);
						
						
						contactInfo.setEmail(email);
						contactInfo.setName(name);
						
						int contact_id_int = cursor.getColumnIndex(EMAIL_CONTACT_ID);
						contactInfo.setContact_id_int(contact_id_int);
						
						cursor.getString(contact_id_int);
														
						int mLookupKeyColumn = cursor.getColumnIndex(ContactsContract.Data.LOOKUP_KEY);
						// Builds a contact lookup URI from the row's contact id and lookup key.
						Uri mContactUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(contact_id_int), cursor.getString(mLookupKeyColumn));							
						contactInfo.setContactUri(mContactUri);
						
						int mThumbnailColumn = contact_id_int;
						// PHOTO_THUMBNAIL_URI exists only from Honeycomb on; below that
						// mThumbnailColumn keeps its starting value.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
							mThumbnailColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredName.PHOTO_THUMBNAIL_URI);								
						}
						String mThumbnailUri = cursor.getString(mThumbnailColumn);
						contactInfo.setThumbnailUri(mThumbnailUri);
						
						// The same ContactInfo object goes into both lists, so an edit made
						// through one list shows in the other.
						if (!StringUtil.isNullOrEmpty(contactInfo.getEmail())) {
							getContactList().add(contactInfo);
							getOriginalContactList().add(contactInfo);
						}

						// Progress is published before the increment, so the first update reports
						// 0 of max.
						publishProgress(index, max);
						index++;
						// Cancellation is checked only after a new address is added; rows with
						// duplicate addresses are skipped without a check.
						if (isCancelled()) {
							return;
						}
					}
				}
			}
		}		

		@Override
		protected Long doInBackground(Void... params) {
			logger.debug("Loading email list.");
			Cursor cursor = null;
			
			List<String> displayEmails = new ArrayList<>();

			try {
				Uri EMAIL_CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;
				ContentResolver resolver = CloakApplication.getInstance().getContentResolver();
				cursor = resolver.query(
						EMAIL_CONTENT_URI, 
						null, 
						null, 
						null, 
						SORT_ORDER);
				readEmails(cursor, displayEmails);
			} catch (Exception e) {
				logger.warn("Failed to read emails.", e);
			} finally {
				ResourceUtil.tryClose(cursor);
			}
			// Returns the row count; onPostExecute does not use it.
			return (long) (max);
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			if (mCallbacks != null) {
				mCallbacks.onProgressUpdate(progress);
			}
		}

		@Override
		protected void onCancelled() {
			if (mCallbacks != null) {
				mCallbacks.onCancelled();
			}
			// Cleared after the callback, so isRunning is still true inside the callback.
			mRunning = false;
		}

		@Override
		protected void onPostExecute(Long result) {
			if (mCallbacks != null) {
				mCallbacks.onPostExecute();
			}
			mRunning = false;
		}
	}

}
