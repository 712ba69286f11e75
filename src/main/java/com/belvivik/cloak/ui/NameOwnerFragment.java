/*
 * Screen in the cloak-share flow where the user names the file, picks the owning account for an
 * external share, builds a recipient list and sees details of the chosen file. The launch
 * arguments set the mode, the name and the account list. Name and account edits are pushed to the
 * CloakShareActivity as they happen. The recipient list lives here, and public methods let callers
 * add to it or read it. The details panel works from either a file path or a content Uri, and for
 * image types it loads a thumbnail through the Bitmap loader whose callbacks this fragment
 * implements. Each button hands its action to the activity.
 */
package com.belvivik.cloak.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvivik.cloak.R;
import com.belvivik.cloak.ui.CloakShareActivity.Args;
import com.belvivik.cloak.ui.CloakShareActivity.Mode;
import com.belvivik.cloak.ui.CloakShareActivity.Stage;
import com.belvivik.cloak.utils.ImageLoader;
import com.belvivik.util.DocumentTypeHelper;
import com.belvivik.util.DocumentTypeHelper.DocumentType;
import com.belvivik.util.ResourceUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.proxy.util.DocumentUtil;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

public class NameOwnerFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Bitmap> {

	private static final String SAV_NAME = "save_name";
	private static final String SAV_RECIPIENTS = "recipient_list";

	private String fileName;
	private String account;
	private CloakShareActivity.Mode mode;
	private ArrayList<String> accounts = new ArrayList<String>();
	private String[] emails = new String[0];
	/**
	 * Starts empty. This same instance backs recipientListAdapter, so once the view exists it must
	 * be changed in place, not replaced, or the list on screen stops following it.
	 */
	private ArrayList<String> recipientList = new ArrayList<String>(Arrays.asList(emails));
	private ArrayAdapter<String> recipientListAdapter;

	private EditText mFileName;
	private Spinner mSpinner;
	private Button mCloak;
	private Button mCloakShare;
	private ImageButton mAddRecipients;
	private ImageButton mAddEmail;
	private View sectionName;
	private View sectionOwner;
	private View buttons;
	private TextView mSelectedListText;
	private ListView recipientsListView;
	private ImageView mThumb;

	@Override
	public void onCreate(Bundle saved) {
		super.onCreate(saved);
		Bundle bundle = getArguments();
		// With no saved state the launch arguments stand in for it, so the name and recipient
		// lookups below read the initial values. Mode, account and accounts are always read from
		// the arguments.
		if (saved == null) {
			saved = bundle;
		}
		mode = Mode.valueOf(bundle.getString(Args.ARG_MODE.name()));
		setHasOptionsMenu(true);
		fileName = saved.getString(Args.ARG_FILENAME.name());
		account = bundle.getString(Args.ARG_ACCOUNT.name());
		accounts = bundle.getStringArrayList(Args.ARG_ACCOUNTS.name());

		// The recipient list is replaced only when the key is present; otherwise the empty list
		// from the field initialiser stays.
		if (saved != null && saved.containsKey(SAV_RECIPIENTS)) {
			recipientList = saved.getStringArrayList(SAV_RECIPIENTS);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		CloakShareActivity csa = (CloakShareActivity) getActivity();
		csa.setTitle(R.string.cloak_file);
		if (csa.getSupportActionBar() != null) {
			csa.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
		}
		// Invalidating the menu makes onPrepareOptionsMenu rebuild it for this screen, and NAME is
		// recorded as the activity's current stage.
		csa.supportInvalidateOptionsMenu();
		csa.setStage(Stage.NAME);
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		super.onPrepareOptionsMenu(menu);
		// Clearing first drops any items another screen left in the shared menu. Item 1 (add
		// recipients) always goes to the overflow, and item 2 (done) is added in every mode except
		// CLOAK_PHOTO.
		menu.clear();
		MenuItem item = menu.add(Menu.NONE, 1, 0, R.string.add_recipients);
		item.setIcon(R.drawable.account_multiple_plus);
		MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_NEVER);
		if (mode != Mode.CLOAK_PHOTO) {
			item = menu.add(Menu.NONE, 2, 1, R.string.done);
			item.setIcon(R.drawable.check);
			MenuItemCompat.setShowAsAction(item, MenuItemCompat.SHOW_AS_ACTION_WITH_TEXT);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup root, Bundle savedInstanceState) {
		View v = null;
		// Without a parent container nothing is inflated and null is returned, so setupWidgets and
		// the details lookup are skipped.
		if (root != null) {
			v = inflater.inflate(R.layout.cloak_file_view, root, false);
			setupWidgets(v);
		}
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(SAV_NAME, fileName);
		outState.putStringArrayList(SAV_RECIPIENTS, recipientList);
	}

	private void setupWidgets(View v) {
		sectionName = (View) v.findViewById(R.id.name_section);
		sectionOwner = (View) v.findViewById(R.id.owner_section);
		buttons = (View) v.findViewById(R.id.ll_buttons);

		mCloak = (Button) v.findViewById(R.id.bt_cloak);
		mCloakShare = (Button) v.findViewById(R.id.bt_cloak_share);
		mAddRecipients = (ImageButton) v.findViewById(R.id.button_add_phone_contacts);
		mAddEmail = (ImageButton) v.findViewById(R.id.button_add_email);

		mCloak.setOnClickListener(this);
		mCloakShare.setOnClickListener(this);
		mAddRecipients.setOnClickListener(this);
		mAddEmail.setOnClickListener(this);

		recipientsListView = (ListView) v.findViewById(R.id.recipientsListView);

		// The adapter wraps recipientList itself, so changes made by addEmail, addRecipientsList
		// or removeRecipientFromList show after notifyDataSetChanged.
		recipientListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.recipient_list_item, R.id.recipient_email, recipientList);
		recipientsListView.setAdapter(recipientListAdapter);

		recipientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> listView, final View view, int position, long id) {
				final String item = (String) listView.getItemAtPosition(position);

				// A tapped recipient's row fades over two seconds before it is removed. Removal is
				// by value, so with duplicates the first equal entry goes.
				view.animate().setDuration(2000).alpha(0)
						.withEndAction(new Runnable() {
							@Override
							public void run() {
								removeRecipientFromList(item);
								// Restore animated values
								view.setAlpha(1);
							}
						});
			}
		});

		mSelectedListText = (TextView) v.findViewById(R.id.selectedListText2);

		// The label is picked once, from the list size at setup time, and later additions or
		// removals do not change it.
		if(recipientList.size() > 0)
			mSelectedListText.setText(R.string.authorized_for);
		else
			mSelectedListText.setText(R.string.hint_auth);

		hideKeyboard();
		// The name section is hidden only in ADD_RECIPIENTS mode, and the owner (account) section
		// shows only for EXTERNAL_SHARE.
		sectionName.setVisibility(mode != Mode.ADD_RECIPIENTS ? View.VISIBLE : View.GONE);
		sectionOwner.setVisibility(mode == Mode.EXTERNAL_SHARE ? View.VISIBLE : View.GONE);

		mFileName = (EditText) v.findViewById(R.id.et_text);
		// The text is set before the watcher is attached, so restoring it does not echo to the
		// activity. Later setText calls, such as the provider-name fill below, do reach the
		// activity.
		mFileName.setText(fileName);

		mFileName.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// Every edit is copied into fileName, which onSaveInstanceState stores, and is
				// pushed to the activity.
				fileName = s.toString();
				CloakShareActivity csa = (CloakShareActivity) getActivity();
				csa.setFileName(fileName);
			}

		});

		if (mode == Mode.EXTERNAL_SHARE) {
			mSpinner = (Spinner) v.findViewById(R.id.sp_account);
			mSpinner.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_spinner_dropdown_item, accounts));
			if (account != null) {
				// pos counts up to the matching account. If none matches it ends at the last
				// index, and with an empty list it stays -1. Example: for accounts [a, b, c],
				// account b gives 1 and account z gives 2.
				int pos = -1;
				for (String acc : accounts) {
					++pos;
					if (acc.equals(account)) {
						break;
					}
				}
				mSpinner.setSelection(pos);
			}
			mSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

				@Override
				public void onItemSelected(AdapterView<?> parent, View selectedView, int pos, long id) {
					// Each selection updates both the field and the activity's account.
					account = (String) parent.getItemAtPosition(pos);
					CloakShareActivity csa = (CloakShareActivity) getActivity();
					csa.setAccount(account);
				}

				@Override
				public void onNothingSelected(AdapterView<?> arg0) {
				}

			});
		}
		
		Context viewContext = v.getContext();
		v.findViewById(R.id.details_section);
		mThumb = (ImageView) v.findViewById(R.id.icon);
		TextView name = (TextView) v.findViewById(R.id.name);
		TextView path = (TextView) v.findViewById(R.id.path);
		TextView description = (TextView) v.findViewById(R.id.description);

		String ext = null;
		
		Bundle bundle = getArguments();
		String filename = bundle.getString(CloakShareActivity.Args.ARG_FILENAME.name());
		if(StringUtil.isNullOrEmpty(filename)) {
			filename = bundle.getString("filename");
		}

		String extPath = bundle.getString(CloakShareActivity.Args.ARG_PATH.name());
		Uri uri = bundle.getParcelable(CloakShareActivity.Args.ARG_URI.name());

		ContentResolver cr = getActivity().getContentResolver();
		// A path argument wins over the Uri. The File is built only from a non-empty path, and ext
		// holds that whole path until the type lookup.
		File file = TextUtils.isEmpty(extPath) ? null : new File(extPath);
		ext = extPath;

		if (!TextUtils.isEmpty(ext)) {
			// The shown name is the text after the last '/', so "/sdcard/doc/a.pdf" shows "a.pdf".
			name.setText(ext.substring(ext.lastIndexOf('/') + 1));
			path.setText(ext);
		}
		else if(uri != null) {
			// Without a path, the extension comes from the provider's MIME type: "image/png" gives
			// "png".
			String type = cr.getType(uri);
			ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
		}

		DocumentType docType = DocumentTypeHelper.getDocumentTypeByExtension(ext);
		int resId = DocumentTypeHelper.getResourceForDocumentType(docType, true);

		// Image types show the type icon as a placeholder and then load a real thumbnail, which
		// replaces it when onLoadFinished gets a bitmap. Other types keep the icon.
		switch (docType) {
			case BMP:
			case GIF:
			case PNG:
			case JPEG:
				mThumb.setImageResource(resId);
				if(file == null)
					loadImage(uri);
				else
					loadImage(FileUtils.getUri(file));
				break;
			default:
				mThumb.setImageResource(resId);
				break;
		}

		// A local file gives its size directly. Otherwise the size and display name are read from
		// the first row of the provider query.
		long size = file == null ? 0 : file.length();
		if (file == null) {
			Cursor returnCursor = null;
			if(uri != null) {
				returnCursor = cr.query(uri, null, null, null, null);
				// With no Uri, or a query that returns no row, the method returns early and the
				// description stays unset.
				if (returnCursor != null && returnCursor.moveToFirst()) {
					int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
					int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
					
					// The path line is blanked because a content Uri has no file path. The
					// name-field fill strips only the last extension, so "report.v2.pdf" becomes
					// "report.v2", and a name with no dot stays as it is.
					name.setText(returnCursor.getString(nameIndex));
					path.setText("");
					// The provider's display name, without its extension, fills an empty name field.
					if (TextUtils.isEmpty(fileName))
						mFileName.setText(returnCursor.getString(nameIndex).replaceFirst("[.][^.]+$", ""));

					size = returnCursor.getLong(sizeIndex);
				}
				else {
					ResourceUtil.tryClose(returnCursor);
					return;
				}
			}
			else {
				return;
			}
			// The cursor is closed on both the success path and the no-row path.
			ResourceUtil.tryClose(returnCursor);
		}

		StringBuilder sb = new StringBuilder();

		if(file != null) {
            // Last-modified time is added only for a local file.
            String strLastModified = viewContext.getString(R.string.last_modified);
            Long lastModified = file.lastModified();
            sb.append(strLastModified).append(" : ");
            sb.append(DocumentUtil.getFormattedTime(viewContext, lastModified)).append(' ');
        }
		sb.append(viewContext.getString(R.string.size)).append(" : ");
		int sizeLevel = 1;
		// Each pass divides by 1024 (a truncating shift by 10) while the value exceeds 1024, and
		// sizeLevel picks the unit. Example: 5,000,000 bytes becomes 4882 at KB, then 4 at MB, and
		// shows as "4" plus the MB string. Exactly 1024 stays in bytes.
		while (size > 1024) {
			++sizeLevel;
			size >>= 10;
		}
		sb.append(size);
		switch (sizeLevel) {
		case 1:
			sb.append(viewContext.getString(R.string.size_bytes));
			break;
		case 2:
			sb.append(viewContext.getString(R.string.size_kb));
			break;
		case 3:
			sb.append(viewContext.getString(R.string.size_mb));
			break;
		case 4:
			sb.append(viewContext.getString(R.string.size_gb));
			break;
		case 5:
			sb.append(viewContext.getString(R.string.size_tb));
			break;
		case 6:
			sb.append(viewContext.getString(R.string.size_pb));
			break;
		}
		description.setText(sb.toString());
	}

	private static final int LOADER_IMAGE = 1;

	private void loadImage(Uri uri) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		Bundle args = new Bundle();
		// The thumbnail's longest side is 300 dp in pixels, so 900 px at density 3.0.
		args.putInt("arg_longest", (int) (300 * metrics.density));
		args.putParcelable("uri", uri);
		LoaderManager lm = getLoaderManager();
		Loader<Bitmap> loader = lm.getLoader(LOADER_IMAGE);
		// initLoader serves the first request. Once a loader with this id exists, restartLoader is
		// needed so the new Uri and size replace the cached result instead of reusing it.
		if (loader == null)
			lm.initLoader(LOADER_IMAGE, args, this);
		else
			lm.restartLoader(LOADER_IMAGE, args, this);
	}

	public void hideKeyboard(){
		// Keep the soft keyboard hidden
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// This sets the mode of the whole activity window, not just this fragment's fields.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}

	@Override
	public void onClick(View v) {
		CloakShareActivity csa = (CloakShareActivity) getActivity();
		// Each button only hands off to the activity. Cloak-and-share hides the keyboard first,
		// then opens the preview screen.
		switch(v.getId()) {
		case R.id.bt_cloak:
			csa.initiateCloak(false, null);
			break;
		case R.id.bt_cloak_share:
			hideKeyboard();
			csa.showPreviewScreen(false);
			break;

		case R.id.button_add_phone_contacts:
			csa.handleContactsPermission(false);
			break;

		// add email button
		case R.id.button_add_email:
			csa.addEmail();
			break;
		}
	}

	@Override
	public Loader<Bitmap> onCreateLoader(int id, Bundle bundle) {
		// With no Uri in the arguments no loader is created.
		Uri uri = bundle.<Uri>getParcelable("uri");
		return uri != null ? new ImageLoader(getActivity(), uri, bundle.getInt("arg_longest")) : null;
	}

	@Override
	public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
		// A null bitmap leaves the placeholder icon in place.
		if (bitmap != null)
			mThumb.setImageBitmap(bitmap);
	}

	@Override
	public void onLoaderReset(Loader<Bitmap> loader) {
	}

	public void addEmail(String email) {
		hideKeyboard();
		// Duplicates are not checked. If this runs before the view is built, the adapter does not
		// exist yet; the list is still updated and shows once the adapter is created on it.
		recipientList.add(email);
		if (recipientListAdapter != null)
			recipientListAdapter.notifyDataSetChanged();
	}

	private void removeRecipientFromList(String item) {
		recipientList.remove(item);
		recipientListAdapter.notifyDataSetChanged();
	}

	public void addRecipientsList(ArrayList<String> listToAdd) {
		// Null or empty input is ignored, and new entries are appended without removing
		// duplicates.
		if (listToAdd != null && listToAdd.size() > 0) {
			recipientList.addAll(listToAdd);
			if (recipientListAdapter != null)
				recipientListAdapter.notifyDataSetChanged();
		}
	}

	public ArrayList<String> getRecipientList() {
		// Returns the live list, so a caller's changes alter what the adapter shows.
		return recipientList;
	}

}
