/*
 * Shows the device's email contacts as a checkable list so the user can pick recipients, and keeps
 * the picks in mSelected for the hosting activity through the Selector methods. A CursorLoader
 * queries the email data rows, leaving out addresses in mExclude and the signed-in user's own
 * name. The loaded cursor becomes mCursor, which the adapter shows directly or through a filtering
 * wrapper as the user types. Row check changes add to or remove from mSelected, and both the
 * selection and the search text survive instance-state saves.
 */
package com.belvivik.cloak.ui;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.app.ActionBar;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.FilterQueryProvider;
import android.widget.ListView;
import android.widget.QuickContactBadge;
import android.widget.TextView;

import com.belvivik.cloak.R;
import com.belvivik.cloak.ui.CloakShareActivity.IdNamePair;
import com.belvivik.cloak.ui.CloakShareActivity.Mode;
import com.belvivik.cloak.ui.CloakShareActivity.Selector;
import com.belvivik.cloak.utils.Constants;
import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.ui.FilterCursorWrapper;
import com.belvivik.ui.OperationActivity;
import com.belvivik.ui.widget.CheckableLinearLayout;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.flurry.android.FlurryAgent;

import it.sephiroth.android.library.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class RecentContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>,
		AdapterView.OnItemClickListener, Selector {
	private static final boolean IS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
	private static final ServiceLogger logger = Log.getLogger(RecentContactsFragment.class);

	/**
	 * The index constants below must match the order of FROM_COLUMNS; EMAIL_ID is position 4, the
	 * email DATA column, and the trailing SORT_ORDER column has no index.
	 */
	interface ContactsQuery {
		int QUERY_ID = 1;
		Uri CONTENT_URI = ContactsContract.CommonDataKinds.Email.CONTENT_URI;

		String SORT_ORDER = IS_HONEYCOMB ? ContactsContract.Contacts.SORT_KEY_PRIMARY : ContactsContract.Contacts.DISPLAY_NAME;

		@SuppressLint("InlinedApi")
		final String[] FROM_COLUMNS = { ContactsContract.Contacts._ID,
				ContactsContract.Contacts.LOOKUP_KEY,
				IS_HONEYCOMB ? ContactsContract.Contacts.DISPLAY_NAME_PRIMARY
						: ContactsContract.Contacts.DISPLAY_NAME,

				// Before Honeycomb the thumbnail column is taken from the ID column.
				IS_HONEYCOMB ? ContactsContract.CommonDataKinds.Email.PHOTO_THUMBNAIL_URI
						: ContactsContract.Contacts._ID + " as THUMB_ID",
				ContactsContract.CommonDataKinds.Email.DATA, SORT_ORDER

		};

		// The column index for the _ID column
		int ID = 0;
		// The column index for the LOOKUP_KEY column
		int LOOKUP_KEY = 1;
		// The column index for the DISPLAY_NAME column
		int DISPLAY_NAME = 2;
		// The column index for the PHOTO_THUMBNAIL_URI/THUMB_ID column
		int THUMB_ID = 3;
		int EMAIL_ID = 4;
	};

	private ListView mListview;

	private Button mDone;
	private Button mAdd;

	private EditText mSearchUser;
	private View mProgressView;
	private Mode mode;
	private Cursor mCursor;

	private ContactsAdapter mAdapter;
	private String user;
	/**
	 * Insertion-ordered, so the picks come back in the order the user checked them.
	 */
	private Set<IdNamePair> mSelected = new LinkedHashSet<IdNamePair>();
	/**
	 * Read only when the loader builds its selection, so additions take effect on the next load.
	 */
	private Set<IdNamePair> mExclude = new HashSet<IdNamePair>();

	@Override
	public void setExcludeUsers(Set<IdNamePair> users) {
		// Adds to any earlier exclusions rather than replacing them.
		mExclude.addAll(users);
	}

	@Override
	public Set<IdNamePair> getSelected() {
		// Returns the live set, so later checks and unchecks show through to the caller.
		return mSelected;
	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		setHasOptionsMenu(true);
		setRetainInstance(false);
		Bundle args = getArguments();
		// Requires arguments holding ARG_MODE with the name of a Mode constant; valueOf throws on
		// any other string.
		mode = Mode.valueOf(args.getString(CloakShareActivity.Args.ARG_MODE.name()));
	}

	@Override
	public void onResume() {
		super.onResume();
		FlurryAgent.logEvent("ui_choose_recipients");
		if (getActivity() instanceof OperationActivity) {
			ActionBar ab = ((OperationActivity) getActivity()).getSupportActionBar();
			if (ab != null) {
				// Up navigation is offered in every mode except ADD_RECIPIENTS.
				ab.setDisplayHomeAsUpEnabled(mode != Mode.ADD_RECIPIENTS);
			}
		}
		getActivity().supportInvalidateOptionsMenu();
		getActivity().setTitle(R.string.add_recipients);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// Clearing first hides any items the activity added, leaving this screen with an empty
		// menu.
		menu.clear();
		super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onActivityCreated(Bundle state) {
		super.onActivityCreated(state);
		logger.info("onActivityCreated");
		// Starts with no cursor; rows appear once the loader delivers one, and this relies on
		// onCreateView having already found the list view.
		mAdapter = new ContactsAdapter(getActivity(), null);
		mListview.setAdapter(mAdapter);
		fetchUsers();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		logger.info("onSaveInstanceState");
		// Only non-empty search text is stored, so an empty box is restored as empty.
		user = StringUtil.trimText(mSearchUser);
		if (!TextUtils.isEmpty(user)) {
			outState.putString(Constants.EX_USER, user);
		}
		ArrayList<IdNamePair> ui = new ArrayList<IdNamePair>(mSelected);
		outState.putParcelableArrayList(Constants.EX_SELECTED, ui);
	}

	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle state) {
		logger.info("onCreateView");
		View root = null;
		if (container == null) {
			// Without a container there is nothing to show, so no view hierarchy is created.
			root = null;
		}
		else {
			root = inflater.inflate(R.layout.enter_share_user, container, false);
			mSearchUser = (EditText) root.findViewById(R.id.et_new_user);
			mAdd = (Button) root.findViewById(R.id.bt_add_user);
			mDone = (Button) root.findViewById(R.id.bt_done);
			if (state != null) {
				ArrayList<IdNamePair> ui = state.getParcelableArrayList(Constants.EX_SELECTED);
				if (ui != null) {
					// Restored picks are added before any row is bound, so their rows come back
					// checked.
					mSelected.addAll(ui);
				}
				user = state.getString(Constants.EX_USER);
				if (!TextUtils.isEmpty(user)) {
					// The text watcher is attached after this, so restoring the text does not
					// filter yet; refreshList applies it once the load finishes.
					mSearchUser.setText(user);
				}
			}
			mDone.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					((CloakShareActivity) getActivity()).done();
				}
			});

			mAdd.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					String user = mSearchUser.getText().toString();
					Intent intent = new Intent(android.content.Intent.ACTION_INSERT);
					intent.setType(ContactsContract.RawContacts.CONTENT_TYPE);
					if (!TextUtils.isEmpty(user) && user.matches("[A-za-z0-9._-]+@[A-za-z0-9_-]+[.][A-za-z]+")) {
						intent.putExtra(ContactsContract.Intents.Insert.EMAIL, user);
						intent.putExtra(ContactsContract.Intents.Insert.EMAIL_TYPE, ContactsContract.CommonDataKinds.Email.TYPE_HOME);
					}
					else {
						intent.putExtra(ContactsContract.Intents.Insert.NAME, user);
					}
					startActivity(intent);
				}
			});

			mSearchUser.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start, int before, int count) {
					logger.debug("onTextChanged : {}", s);
					// Clearing the box reloads from the provider; any other text filters the
					// already loaded cursor.
					if (s == null || s.length() < 1) {
						fetchUsers();
					}
					else {
						mAdapter.getFilter().filter(s);
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					// Kept trimmed so getCurrentFilter returns the text without surrounding
					// spaces.
					user = s.toString().trim();
				}
			});

			mListview = (ListView) root.findViewById(R.id.lv_user_list);
			mProgressView = root.findViewById(R.id.progressHolder);

			mListview.setItemsCanFocus(false);
			mListview.setOnItemClickListener(this);
		}
		return root;
	}

	public String getCurrentFilter() {
		return user;
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int pos, long id) {
		CheckableLinearLayout cll = (CheckableLinearLayout) view;
		Holder holder = (Holder) cll.getTag();
		// Flips the row to the opposite of its current membership; the row's checked-change
		// listener then updates mSelected.
		cll.setChecked(!mSelected.contains(holder.ui));
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// Builds one placeholder per excluded pair, e.g. two exclusions give "DATA NOT IN (?,?)
		// AND DATA<> ?" with their ids then the user name as arguments, in that order.
		StringBuilder sb = new StringBuilder();
		ArrayList<String> selectionArgs = new ArrayList<String>();
		for (IdNamePair idnp : mExclude) {
			if (sb.length() > 0) {
				sb.append(',');
			}
			sb.append('?');
			selectionArgs.add(String.valueOf(idnp.id));
		}
		if (sb.length() > 0) {
			sb.insert(0, ContactsContract.CommonDataKinds.Email.DATA + " NOT IN (").append(")").append(" AND ");
		}
		sb.append(ContactsContract.CommonDataKinds.Email.DATA).append("<> ?");
		// The last placeholder drops the signed-in user's own address from the list.
		selectionArgs.add(String.valueOf(ServiceProxyManager.getInstance(getActivity()).getCredential().userName));
		String selection = sb.toString();
		logger.debug("Contacts Selection : {}", selection);
		CursorLoader loader = new CursorLoader(getActivity(), ContactsQuery.CONTENT_URI,
				ContactsQuery.FROM_COLUMNS, selection, selectionArgs.toArray(new String[selectionArgs.size()]),
				ContactsQuery.SORT_ORDER);

		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor result) {
		showProgress(false);
		if (result != null) {
			// A null result leaves the current list in place.
			refreshList(result);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	private void refreshList(Cursor users) {
		logger.info("refreshList");
		// Kept as the base cursor that runQuery filters, so every filtered view comes from the
		// latest load.
		mCursor = users;
		mAdapter.swapCursor(users);
		if (mSearchUser != null && mSearchUser.getText().length() > 0) {
			// Reapplies the current search text so fresh data appears already filtered.
			mAdapter.getFilter().filter(mSearchUser.getText());
		}
	}

	private void fetchUsers() {
		logger.info("fetchUsers");
		LoaderManager loaderManager = getLoaderManager();
		Loader<Cursor> tracksLoader = loaderManager.getLoader(2);
		// The first call creates the loader; later calls restart it so onCreateLoader rebuilds the
		// selection with the current exclusions.
		if (tracksLoader == null) {
			loaderManager.initLoader(2, null, this);
		}
		else {
			loaderManager.restartLoader(2, null, this);
		}
	}

	private void showProgress(boolean show) {
		mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
		mListview.setVisibility(show ? View.GONE : View.VISIBLE);
	}

	/**
	 * Binds contact rows and serves as its own filter query provider, so filtering reuses mCursor
	 * instead of querying again.
	 */
	private class ContactsAdapter extends CursorAdapter implements FilterQueryProvider {
		CursorFilter mCursorFilter;
		LayoutInflater inflater;

		public ContactsAdapter(final Context context, Cursor c) {
			// Passing false turns off automatic requery.
			super(context, c, false);
			setFilterQueryProvider(this);
			inflater = LayoutInflater.from(context);
		}

		@Override
		public Filter getFilter() {
			if (mCursorFilter == null) {
				// Created lazily once and reused for every filter request.
				mCursorFilter = new CursorFilter(this);
			}
			return mCursorFilter;
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			final String name = cursor.getString(ContactsQuery.DISPLAY_NAME);
			Uri contactUri = ContactsContract.Contacts.getLookupUri(cursor.getLong(ContactsQuery.ID),
					cursor.getString(ContactsQuery.LOOKUP_KEY));
			final String email = cursor.getString(ContactsQuery.EMAIL_ID);

			final CheckableLinearLayout cll = (CheckableLinearLayout) view;
			final Holder holder = (Holder) cll.getTag();
			holder.uname.setText(name);
			holder.uid.setText(email);
			// Rebuilt on each bind, since recycled rows show different contacts.
			holder.ui = new IdNamePair(email, name);
			holder.icon.assignContactUri(contactUri);
			Picasso.with(context).load(contactUri).placeholder(R.drawable.contact_outline).into(holder.icon);
			// The listener is detached while the checked state is set from mSelected, so rebinding
			// a recycled row does not add or remove picks by itself.
			cll.setOnCheckedChangeListener(null);
			cll.setTag(holder);
			if (mSelected.contains(holder.ui)) {
				cll.setChecked(true);
			}
			else {
				cll.setChecked(false);
			}
			cll.setOnCheckedChangeListener(holder.listener);
		}

		@Override
		public View newView(final Context context, Cursor cursor, ViewGroup root) {
			CheckableLinearLayout cll = (CheckableLinearLayout) inflater.inflate(R.layout.contact_list_item3, root, false);
			Holder holder = new Holder(cll);
			cll.setTag(holder);
			return cll;
		}

		/**
		 * Runs on the filter's worker thread through runQueryOnBackgroundThread.
		 */
		@Override
		public Cursor runQuery(CharSequence constraint) {
			logger.debug("Run query : {}", constraint);
			Cursor c = null;
			// An empty constraint returns the unfiltered loaded cursor itself.
			if (constraint == null || constraint.length() == 0) {
				logger.debug("Run query : {} setting mCursor", constraint);

				mCursor.setNotificationUri(getActivity().getContentResolver(), ContactsQuery.CONTENT_URI);
				c = mCursor;
			}
			else {
				logger.debug("Run query : {} setting new FilterCursor", constraint);
				// Wraps mCursor with the constraint and the display name and email column indices.
				c = new FilterCursorWrapper(mCursor, constraint.toString(), new int[] { ContactsQuery.DISPLAY_NAME, ContactsQuery.EMAIL_ID });
			}
			return c;
		}

		@Override
		public Cursor swapCursor(Cursor newCursor) {
			return super.swapCursor(newCursor);
		}
	}

	/**
	 * Caches a row's views and contact; it is stored as the row's tag and read back by the click
	 * and check listeners.
	 */
	public class Holder {
		CloakShareActivity.IdNamePair ui;
		CheckableLinearLayout cll;
		TextView uname;
		TextView uid;
		CheckableLinearLayout.OnCheckedChangeListener listener;
		QuickContactBadge icon;

		public Holder(View v) {
			cll = (CheckableLinearLayout) v;
			uname = (TextView) cll.findViewById(R.id.tv_user_name);
			uid = (TextView) cll.findViewById(R.id.tv_user_id);
			listener = new CheckableLinearLayout.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CheckableLinearLayout layout, boolean isChecked) {
					// Reads the holder from the row's tag so the pair used is the one from the
					// latest bind.
					Holder holder = (Holder) layout.getTag();
					if (isChecked) {
						mSelected.add(holder.ui);
					}
					else {
						mSelected.remove(holder.ui);
					}
				}
			};
			icon = (QuickContactBadge) cll.findViewById(R.id.contact_icon);
		}
	}

	/**
	 * Runs queries through the adapter's runQueryOnBackgroundThread and swaps in the result.
	 */
	static class CursorFilter extends Filter {
		CursorAdapter mClient;

		CursorFilter(CursorAdapter client) {
			mClient = client;
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			return mClient.convertToString((Cursor) resultValue);
		}

		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			logger.debug("PerformFiltering : {}", constraint);
			// performFiltering runs on a worker thread; publishResults runs on the UI thread.
			Cursor cursor = mClient.runQueryOnBackgroundThread(constraint);

			FilterResults results = new FilterResults();
			if (cursor != null) {
				results.count = cursor.getCount();
				logger.debug("PerformFiltering {} results: {}", cursor.getCount(), constraint);
				results.values = cursor;
			}
			else {
				logger.debug("PerformFiltering 0 result: {}", constraint);
				results.count = 0;
				results.values = null;
			}
			return results;
		}

		@Override
		protected void publishResults(CharSequence constraint, FilterResults results) {
			logger.debug("PublishResults enter : {}", constraint);
			Cursor oldCursor = mClient.getCursor();

			// Null results and a cursor already shown are ignored.
			if (results.values != null && results.values != oldCursor) {
				logger.debug("PublishResults swap: {}", constraint);
				// swapCursor leaves the old cursor open, so mCursor stays usable as the base for
				// later filters.
				mClient.swapCursor((Cursor) results.values);
			}
		}
	}
}
