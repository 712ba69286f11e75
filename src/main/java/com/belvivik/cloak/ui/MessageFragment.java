/*
 * Shows one message list, inbox or outbox as set by the EX_INBOX argument, backed by a
 * MessageLoader cursor for the signed-in user's name. Pulling down asks MessageHelper for the
 * newest messages, and scrolling near the end asks it for older ones. Tapping a row may mark it
 * read through the service and then opens a request or response dialog, while a long-press offers
 * a delete confirmation shown by the host activity. onCreate must read the argument before
 * onViewCreated and onActivityCreated use the mode, and onActivityCreated attaches the scroll
 * listener and starts loading.
 */
package com.belvivik.cloak.ui;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.belvivik.cloak.CloakOperations;
import com.belvivik.cloak.CloakService;
import com.belvivik.cloak.MessageHelper;
import com.belvivik.cloak.R;
import com.belvivik.db.tables.DbMessageInfo;
import com.belvivik.enumeration.MessageStatus;
import com.belvivik.enumeration.MessageType;
import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.ui.OperationDialog;
import com.belvivik.ui.util.DialogUtils;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.util.DocumentUtil;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

public class MessageFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Context menu callbacks reach every fragment in the activity, so each list tags its items
	 * with its own group id and ignores the other list's.
	 */
	public static final int CONTEXT_MENU_GROUP_ID_INBOX = 200;
	public static final int CONTEXT_MENU_GROUP_ID_OUTBOX = 300;
	public static final String EX_INBOX = "ex_inbox";
	private static final ServiceLogger logger = Log.getLogger(MessageFragment.class);
	private static final int LOADER_RECEIVED_ID = 101;
	private static final int LOADER_SENT_ID = 201;
	private static final int MENU_DELETE = 1;


	MessageAdapter mAdapter;
	boolean mInbox = false;
	String mUser = null;
	boolean footerInLayout = false;
	private PullToRefreshLayout mPullToRefreshLayout;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// mInbox has already been set in onCreate, which runs before the view is created.
		setEmptyText(getActivity().getString(mInbox ? R.string.no_requests_received : R.string.no_sent_requests));

		ViewGroup viewGroup = (ViewGroup) view;

// This is the PullToRefreshLayout which will wrap our ListView (or any View)
		mPullToRefreshLayout = new PullToRefreshLayout(viewGroup.getContext());

// We can now setup the PullToRefreshLayout
		ActionBarPullToRefresh.from(getActivity())

// We need to insert the PullToRefreshLayout into the Fragment's ViewGroup
				.insertLayoutInto(viewGroup)

// We need to mark the ListView and it's Empty View as pullable
				// This is because they are not dirent children of the ViewGroup
				.theseChildrenArePullable(getListView(),getListView().getEmptyView())

// We can now complete the setup as desired
				.useViewDelegate(TextView.class, new ViewDelegate(){
					// A TextView can always be pulled, which lets the empty-text view start a
					// refresh when the list has no rows.
					@Override
					public boolean isReadyForPull(View view, float x, float y) {
						return true;
					}

				})

				.listener(new OnRefreshListener(){

					@Override
					public void onRefreshStarted(View view) {
						FlurryAgent.logEvent("msg_pull");
						boolean triggered = MessageHelper.fetchLatest(getActivity());

						// If no fetch was started, the spinner is cleared after 500 ms; otherwise
						// it keeps running until setRefreshing(false) is called.
						if (!triggered) {
							mPullToRefreshLayout.postDelayed(new Runnable(){
								@Override
								public void run() {
									mPullToRefreshLayout.setRefreshComplete();
								}
							}, 500);
						}
					}

				})
				.setup(mPullToRefreshLayout);

	}

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);

		// Throws NullPointerException if the fragment was made without arguments; MainPagerAdapter
		// always sets them.
		mInbox = getArguments().getBoolean(EX_INBOX);

		setHasOptionsMenu(true);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		getListView().setOnScrollListener( new EndlessScrollListener());

		loadData();

	}

	void loadData() {

		ServiceProxyManager spm = ServiceProxyManager.getInstance(getActivity());
		UserCredential uc = spm.getCredential();
		// A missing credential gives an empty name, which skips the loader below and leaves the
		// adapter without a cursor.
		mUser = (uc == null) ? "" : uc.userName;

		// The adapter wants a sent flag, which is the opposite of the inbox flag.
		mAdapter = new MessageAdapter(getActivity(), null, !mInbox);
		getListView().setAdapter(mAdapter);

		registerForContextMenu(getListView());

		if (!TextUtils.isEmpty(mUser)) {

			int loaderId = (mInbox) ? LOADER_RECEIVED_ID : LOADER_SENT_ID;

			// restartLoader builds a fresh loader through onCreateLoader with the current mUser;
			// initLoader would reuse an existing loader and its old user.
			Loader<Cursor> loader = getLoaderManager().getLoader(loaderId);
			if (loader != null) {
				getLoaderManager().restartLoader(loaderId, null, this);
			} else {
				getLoaderManager().initLoader(loaderId, null, this);
			}

		}
	}

	@Override
	public void onPrepareOptionsMenu(final Menu menu) {
		super.onPrepareOptionsMenu(menu);

		// Clearing first keeps repeated prepare calls from stacking duplicate menu items.
		menu.clear();
		MenuInflater inflater = getActivity().getMenuInflater();
		inflater.inflate(R.menu.cloak_files, menu);

	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// Returning false for the other list's group lets that fragment handle the item.
		if (item.getGroupId() != (mInbox ? CONTEXT_MENU_GROUP_ID_INBOX : CONTEXT_MENU_GROUP_ID_OUTBOX)) {
			return false;
		}

		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		// The row's tag is the ViewHolder set by MessageAdapter, and it carries the message bound
		// to that row.
		MessageAdapter.ViewHolder holder = (MessageAdapter.ViewHolder) info.targetView.getTag();

		DbMessageInfo msg = holder.message;

		switch (item.getItemId()) {

			case MENU_DELETE:
				logger.debug("Deleting message id={}", msg.getMessageId());
				Bundle payload = new Bundle();
				// The message travels in the dialog payload, so the delete handler tagged
				// TAG_DEL_MSG knows which message to remove.
				payload.putParcelable(CloakFilesActivity.Tags.EX_MSG.toString(), msg);
				((CloakActivity) getActivity()).showOperationDialog(CloakFilesActivity.Tags.TAG_DEL_MSG.name(),
																	OperationDialog.DialogMode.MODE_ALERT.getDialog(getActivity())
																			.setTitle(R.string.delete)
																			.setText(R.string.delete_this_message)
																			.setPositiveButton(android.R.string.yes)
																			.setNegativeButton(android.R.string.no)
																			.setPayload(payload)
																			.build());
				return true;


		}

		return false;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		menu.add(mInbox ? CONTEXT_MENU_GROUP_ID_INBOX : CONTEXT_MENU_GROUP_ID_OUTBOX,
				 MENU_DELETE, 0, R.string.action_delete);

	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);

		MessageAdapter.ViewHolder holder = (MessageAdapter.ViewHolder) v.getTag();
		DbMessageInfo dmi = holder.message;


		MessageType type = dmi.getType();
		MessageStatus status = MessageStatus.valueOf(dmi.getStatus());

		// Opens with a status update either for an inbox request not yet responded to or for an
		// outbox response not yet read.
		if ((type == MessageType.REQ_CLK_LIC && !status.equals(MessageStatus.RESPONDED) && mInbox) ||
				(type == MessageType.RES_CLK_LIC && !status.equals(MessageStatus.READ) && !mInbox)) {

			// An inbox request that is already READ skips the service call but still opens the
			// dialog; a DELIVERED one is marked READ first.
			if (!status.equals(MessageStatus.READ)) {

				ArrayList<String> ids = new ArrayList<>();
				ids.add(dmi.getMessageId());

				getActivity().startService(CloakOperations.createIntent(getActivity(), "update_status",
																		null)
												   .putStringArrayListExtra(
														   CloakService.Params.StatusUpdate.MESSAGE_IDS.name(), ids)
												   .putExtra(CloakService.Params.StatusUpdate.STATUS.name(),
															 MessageStatus.READ.name())
				);
			}

			if (type == MessageType.REQ_CLK_LIC) {
				showRequestDialog(dmi);
			} else {
				showResponseDialog(dmi);
			}

		} else if (type == MessageType.RES_CLK_LIC) {
			showResponseDialog(dmi);
		} else {

			// Reached by outbox requests and by inbox requests already responded to, which get a
			// toast instead of a dialog.
			int toastResId = (type == MessageType.RES_CLK_LIC) ? (dmi.isApproved() ? R.string
					.request_already_approved : R.string.request_already_rejected) : R.string.request_pending_approval;

			DialogUtils.showToast(getActivity(), toastResId);
		}
	}

	private void showRequestDialog(DbMessageInfo msg) {

		OperationDialog.Builder builder = OperationDialog.DialogMode.MODE_ALERT.getDialog(getActivity());

		Bundle payload = new Bundle();
		payload.putParcelable(CloakFilesActivity.Tags.EX_MSG.name(), msg);


		// The payload returns the message to the activity's TAG_KEY_REQ handler, which acts on the
		// yes or no answer.
		builder.setTitle(R.string.access)
			   .setText(msg.getSenName() + " wants access to the following file.\n\n"
								+ msg.getDocName() + "\n\n Approve ?")
			   .setPositiveButton(R.string.yes)
			   .setNegativeButton(R.string.word_no)
			   .setNeutralButton(android.R.string.cancel)
			   .setPayload(payload);

		((CloakFilesActivity) getActivity()).showOperationDialog(CloakFilesActivity.Tags.TAG_KEY_REQ.name(), builder.build());

	}

	private void showResponseDialog(DbMessageInfo msg) {

		OperationDialog.Builder builder = OperationDialog.DialogMode.MODE_ALERT.getDialog(getActivity());
		Bundle payload = new Bundle();
		payload.putParcelable(CloakFilesActivity.Tags.EX_MSG.name(), msg);


		StringBuilder text = new StringBuilder(getString(R.string.file_name, msg.getDocName())).append("\n");
		// The inbox shows the recipient with the "to" string, and the outbox shows the sender with
		// the "from" string.
		text.append(getString(mInbox ? R.string.to : R.string.from, (mInbox ? msg.getRecName() : msg.getSenName())))
			.append("\n");

		// Only a response has an approval result; a request is shown as pending.
		text.append(getString(R.string.approval_status, getString((msg.getType() == MessageType.RES_CLK_LIC) ? (msg
				.isApproved() ? R.string.approved : R.string.rejected) : R.string.pending))).append("\n");

		text.append(getString(R.string.sent_on, DocumentUtil.getFormattedTime(getActivity(), msg.getTimestamp())));

		builder.setText(text.toString())
			   .setNeutralButton(android.R.string.ok)
			   .setPayload(payload);

		((CloakFilesActivity) getActivity()).showOperationDialog(CloakFilesActivity.Tags.TAG_KEY_RESP.name(), builder.build());

	}


	//---------------------- Loader callbacks -------------------------

	@Override
	public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {

		// The loader's sent flag is the opposite of mInbox, and mUser is both the URI's user and
		// the selection argument.
		logger.debug("MessageLoader create : {} / {}", (!mInbox ? "Outbox" : "Inbox"), mUser);

		return new MessageLoader(getActivity(), !mInbox, mUser);
	}

	@Override
	public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor cursor) {

		logger.debug("MessageLoader onLoadFinished : {} / {} : {}", (!mInbox ? "Outbox" : "Inbox"), mUser, (cursor == null) ? 0 : cursor.getCount());

		// changeCursor closes the previous cursor, so old results are not leaked.
		if (mAdapter != null) {
			mAdapter.changeCursor(cursor);
		}
		// The list fades in only when the fragment is visible; otherwise it appears at once.
		if (this.isResumed()) {
			setListShown(true);
		} else {
			setListShownNoAnimation(true);
		}

	}

	@Override
	public void onLoaderReset(Loader<Cursor> cursorLoader) {
		// The cursor is dropped here because the loader is about to close it.
		if (mAdapter != null)
			mAdapter.changeCursor(null);

	}

	public void setRefreshing(boolean refreshing) {
		if (mPullToRefreshLayout != null)
			mPullToRefreshLayout.setRefreshing(refreshing);
	}

/**
 * Inner class, so it can call the fragment's getActivity. It starts in the loading state and
 * leaves it only once the item count grows past the last count seen. It then calls fetchOlder when
 * the end of the list comes within visibleThreshold rows. With 20 items, 10 visible and the first
 * visible row at 6, 20-10=10 <= 6+5=11, so a fetch fires and loading stays true until more rows
 * arrive. An empty list never leaves the loading state.
 */
public class EndlessScrollListener implements AbsListView.OnScrollListener {

	private int visibleThreshold = 5;
	private int currentPage = 0;
	private int previousTotal = 0;
	private boolean loading = true;

	public EndlessScrollListener() {
	}

	public EndlessScrollListener(int visibleThreshold) {
		this.visibleThreshold = visibleThreshold;
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		if (loading) {
			if (totalItemCount > previousTotal) {
				loading = false;
				previousTotal = totalItemCount;
				currentPage++;
			}
		}
		if (!loading && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
			loading = true;
			MessageHelper.fetchOlder(getActivity());
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {}

}
}
