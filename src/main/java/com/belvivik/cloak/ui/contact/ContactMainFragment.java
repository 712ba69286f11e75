/*
 * Lets the user pick recipients from a contact list backed by ContactAdapter, and loads contacts
 * through a FetchContactsTaskFragment found by tag when the application's unfiltered list is
 * empty. The task's progress callbacks drive a progress bar and counter, and each update refreshes
 * the list. Picks go into an insertion-ordered set shared with the adapter and exposed to
 * CloakShareActivity through Selector; Done needs at least one pick. The search view filters the
 * adapter. When a non-empty query matches nothing, Done is swapped for an add-email button that
 * adds the typed text as a recipient.
 */
package com.belvivik.cloak.ui.contact;

import android.app.SearchManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Filter;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belvivik.cloak.CloakApplication;
import com.belvivik.cloak.R;
import com.belvivik.cloak.ui.CloakShareActivity;
import com.belvivik.ui.OperationActivity;
import com.belvivik.ui.widget.CheckableLinearLayout;
import com.belvivik.util.StringUtil;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ContactMainFragment extends Fragment implements FetchContactsTaskFragment.TaskCallbacks,
  CloakShareActivity.Selector {
    /**
     * Bundle keys for keeping the progress bar value and counter text across view recreation.
     */
    private static final String KEY_CURRENT_PROGRESS = "current_progress";
    private static final String KEY_TEXT_PROGRESS = "text_progress";

    /**
     * Looking the task fragment up by this tag lets a task that survived recreation be reused
     * instead of duplicated.
     */
    private static final String TAG_TASK_FRAGMENT = "fetch_contacts_task_fragment";
    private static final boolean IS_HONEYCOMB = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
    protected Logger logger = LoggerFactory.getLogger(this.getClass().getSimpleName());

    private TextView mProgressCounter;
    private View mProgressView;
    private RecyclerView mRecyclerView;
    private ProgressBar mProgressBar;
    private ContactAdapter mAdapter;
    /**
     * Set only by onPostExecute; because the instance is retained, it keeps onCreateView from
     * showing the progress view again after loading has finished.
     */
    private boolean processContactsCompleted = false;
    private Button mbuttonAddEmail;
    private Button mDone;
    /**
     * The last query that matched no contact, added as a recipient with an empty name by the
     * add-email button.
     */
    private String emailString;

    private ImageButton mLoadContactsButton;
    private FetchContactsTaskFragment mTaskFragment;
    private CloakShareActivity.Mode mode;

    /**
     * LinkedHashSet keeps recipients in the order they were picked; the adapter gets this same
     * object, so row checks and this fragment read and write one set.
     */
    private Set<CloakShareActivity.IdNamePair> mSelected = new LinkedHashSet<CloakShareActivity.IdNamePair>();
    /**
     * Only grows, through setExcludeUsers.
     */
    private Set<CloakShareActivity.IdNamePair> mExclude = new HashSet<CloakShareActivity.IdNamePair>();


    /**
     * Factory method to create a new instance of this
     */
    public static Fragment newInstance() {
        ContactMainFragment fragment = new ContactMainFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // With the instance retained, onCreate runs once, so the adapter, its list and the
        // selection survive configuration changes; the null check keeps an existing adapter.
        setRetainInstance(true);
        if (mAdapter == null) {
            mAdapter = new ContactAdapter(getActivity());
            mAdapter.setSelected(mSelected);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contacts, container, false);
        mProgressView = rootView.findViewById(R.id.progressHolder);
        // The progress area is made visible only while loading hasn't completed.
        if (!processContactsCompleted) {
            mProgressView.setVisibility(View.VISIBLE);
        }
        mProgressBar = (ProgressBar) rootView.findViewById(R.id.loadingContacts);
        mProgressBar.setMax(100);
        // The bar's drawable is tinted white; the range is 0 to 100 to match the percentages from
        // onProgressUpdate.
        mProgressBar.getProgressDrawable().setColorFilter(
                Color.WHITE, android.graphics.PorterDuff.Mode.SRC_IN);
        mProgressCounter = (TextView) rootView.findViewById(R.id.loadingCounter);

        mLoadContactsButton = (ImageButton) rootView.findViewById(R.id.load_contacts_button);
        // The button cycles through three states: with no task yet it creates and starts one; with
        // a running task it cancels it and shows the refresh icon; with a stopped task it restarts
        // it and shows the close icon.
        mLoadContactsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // toggle start/cancel,
                if (mTaskFragment == null) {
                    startTaskFragment();
                } else if (mTaskFragment.isRunning()) {
                    mTaskFragment.cancel();
                    mLoadContactsButton.setImageResource(R.drawable.refresh);
                }  else {
                    mTaskFragment.start();
                    mLoadContactsButton.setImageResource(R.drawable.close);
                }
            }
        });

        mbuttonAddEmail = (Button) rootView.findViewById(R.id.button_add_email);
        mbuttonAddEmail.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Adds the unmatched query text as a recipient with an empty name, hides the
                // button, then finishes through the activity.
                mSelected.add(new CloakShareActivity.IdNamePair(emailString,""));
                mbuttonAddEmail.setVisibility(View.GONE);
                ((CloakShareActivity) getActivity()).done();
            }
        });
        mDone = (Button) rootView.findViewById(R.id.bt_done);
        mDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // don't allow DONE without at least one user
                if(mSelected.size() > 0) {
                    // The filter is reset before leaving so the adapter's displayed list isn't
                    // left narrowed by the last search.
                    mAdapter.resetContactList();
                    ((CloakShareActivity) getActivity()).done();
                } else {
                    ((OperationActivity) getActivity()).showToast(R.string.at_least_one_recipient);
                }

            }
        });

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.contactList);
        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(llm);
        mRecyclerView.setAdapter(mAdapter);
        // A tap sets the row to the opposite of its current membership; the row's checked listener
        // then adds or removes the pair in mSelected.
        mRecyclerView.addOnItemTouchListener(new RecyclerItemClickListener(getActivity(),
                new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View v, int position) {
                CheckableLinearLayout cll = (CheckableLinearLayout) v;
                ContactAdapter.ContactViewHolder holder = (ContactAdapter.ContactViewHolder) cll.getTag();
                cll.setChecked(!mSelected.contains(holder.ui));
            }
        }));

        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Restores the progress bar and counter saved in onSaveInstanceState.
        if (savedInstanceState != null) {
            mProgressBar.setProgress(savedInstanceState.getInt(KEY_CURRENT_PROGRESS));
            mProgressCounter.setText(savedInstanceState.getString(KEY_TEXT_PROGRESS));
        }

        CloakApplication.getInstance().getContactList();
        ArrayList<ContactInfo> original = CloakApplication.getInstance().getOriginalContactList();
        // Contacts already loaded are shown right away and the progress area is hidden; otherwise
        // loading starts.
        if (!original.isEmpty()) {
            mAdapter.notifyDataSetChanged();
            mLoadContactsButton.setImageResource(R.drawable.refresh);
            mProgressView.setVisibility(View.GONE);
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStack();
        }
        else {
            startTaskFragment();

        }
    }

    private void startTaskFragment() {

        FragmentManager fm = getActivity().getSupportFragmentManager();
        mTaskFragment = (FetchContactsTaskFragment) fm.findFragmentByTag(TAG_TASK_FRAGMENT);
        // If the Fragment is non-null, then it is currently being
        // retained across a configuration change.
        if (mTaskFragment == null) {
            // This fragment is passed as the receiver of the task's callbacks.
            mTaskFragment = FetchContactsTaskFragment.newInstance(this);
            fm.beginTransaction().add(mTaskFragment, TAG_TASK_FRAGMENT)
                    .commit();

            fm.popBackStack();
        }
        // A task reused by tag is started only when it isn't already running, so a load in
        // progress isn't restarted.
        if (!mTaskFragment.isRunning()) {
            mTaskFragment.start();
            mLoadContactsButton.setImageResource(R.drawable.close);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        logger.debug("in onCreateOptionsMenu {}", getActivity());
        // Clears any items already in the menu before inflating this fragment's menu, so repeated
        // inflations don't stack items.
        menu.clear();
        inflater.inflate(R.menu.contact_main, menu);

        super.onCreateOptionsMenu(menu, inflater); // may add menu items based on fragment
        SearchView searchView = (SearchView) MenuItemCompat.
                getActionView(menu.findItem(R.id.action_contact_search));

        // The text class plus email variation asks for a keyboard suited to typing addresses.
        searchView.setInputType(InputType.TYPE_CLASS_TEXT |
                InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);

        // Get the SearchView and set the searchable configuration
        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        searchView.setIconifiedByDefault(true); // Iconify the widget by default

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                // Returning false leaves submit to the SearchView's default handling.
                return false;
            }

            @Override
            public boolean onQueryTextChange(final String newText) {
                logger.debug("new text {}", newText);
                logger.debug("mAdapter.getFilter {}", mAdapter.getFilter());
                // Every text change filters asynchronously through a new filter, and the listener
                // runs after the results are published.
                mAdapter.getFilter().filter(newText, new Filter.FilterListener() {
                    @Override
                    public void onFilterComplete(int count) {
                        // The adapter is nulled in onDestroy, and a filter can finish after that.
                        if (mAdapter == null) {
                            return;
                        }
                        if (mAdapter.getContactList().size() == 0) {
                            if (!StringUtil.isNullOrEmpty(newText)) {
                                showAddEmailButton(true);
                                emailString = new String(newText);
                            }
                        } else {
                            showAddEmailButton(false);
                        }
                    }
                });
                return false;
            }
        });
        // Each menu creation starts with Done showing and the add-email button hidden.
        showAddEmailButton(false);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        SearchView searchView = (SearchView) MenuItemCompat.
                getActionView(menu.findItem(R.id.action_contact_search));
        // Every menu preparation clears the query and collapses the search view.
        searchView.setQuery("", false);
        searchView.setIconified(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        switch (item.getItemId()) {
            // The search item is handled by its action view, so it is only reported as handled.
            case R.id.action_contact_search:
                break;
            case R.id.action_contact_refresh: {
                refresh();

                break;
            }
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    public void refresh() {

        startTaskFragment();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mAdapter = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        FlurryAgent.logEvent("ui_choose_recipients");
        // BACK arrow
        if (getActivity() instanceof OperationActivity) {
            ActionBar ab = ((OperationActivity) getActivity()).getSupportActionBar();
            if (ab != null) {
                // The up arrow is shown in every mode except ADD_RECIPIENTS.
                ab.setDisplayHomeAsUpEnabled(mode != CloakShareActivity.Mode.ADD_RECIPIENTS);
            }
        }
        getActivity().supportInvalidateOptionsMenu();
        getActivity().setTitle(R.string.add_recipients);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_CURRENT_PROGRESS, mProgressBar.getProgress());
        outState.putString(KEY_TEXT_PROGRESS, mProgressCounter.getText().toString());
    }

    @Override
    public void onPreExecute() {
    }

    @Override
    public void onProgressUpdate(Integer... progress) {
        // progress[0] is the processed count and progress[1] the total; for example, 37 of 120
        // gives 30.83, which rounds to 31. With 0 of 0 the result is NaN, which rounds to 0.
        double percentage = ((100.0 * progress[0]) / progress[1]);
        int currentProgress = (int) Math.round(percentage);
        mProgressBar.setProgress(currentProgress);
        // getContext is null while the fragment is detached, and then only the bar is updated. The
        // list is refreshed on every update so contacts show up as they arrive.
        if (getContext() != null) {
            String p = getContext().getString(R.string.contacts_progress, progress[0], progress[1]);
            mProgressCounter.setText(p);

            mProgressView.setVisibility(View.VISIBLE);
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCancelled() {
        // Cancelling clears the bar and counter, so a restart shows progress from zero.
        mProgressBar.setProgress(0);
        mProgressCounter.setText("");
    }

    @Override
    public void onPostExecute() {
        processContactsCompleted = true;
        mProgressView.setVisibility(View.GONE);
        // The adapter is null if the task finishes after onDestroy.
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public Set<CloakShareActivity.IdNamePair> getSelected() {
        return mSelected;
    }

    @Override
    public void setExcludeUsers(Set<CloakShareActivity.IdNamePair> exclude) {
        // Repeated calls accumulate into the set rather than replacing it.
        mExclude.addAll(exclude);
    }

    /**
     * Exactly one of the add-email and Done buttons is visible after each call.
     */
    public void showAddEmailButton(Boolean show) {
        if (show) {
            mbuttonAddEmail.setVisibility(View.VISIBLE);
            mDone.setVisibility(View.GONE);
        }
        else {
            mbuttonAddEmail.setVisibility(View.GONE);
            mDone.setVisibility(View.VISIBLE);
        }
    }

    public void clearSelected() {
        // Clearing in place keeps the set object the adapter holds valid.
        mSelected.clear();
    }
}
