/*
 * Lists the current user's stored files and sends each choice the user makes to the host
 * CloakFilesActivity or to another activity. onActivityCreated installs the adapter and starts or
 * restarts loader 0. onCreateLoader queries AppFile.URI for that user, newest first, and
 * onLoadFinished and onLoaderReset swap the cursor into FileListAdapter. A tap opens the row's
 * context menu, whose items depend on whether the path ends in .clk, and every handler reads the
 * AppFile stored in the row's ViewHolder tag. Cloak and uncloak from the options menu first check
 * storage permission, and a request code decides which file chooser to open.
 */
package com.belvivik.cloak.ui;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.AdapterView;
import android.widget.ListView;

import com.belvivik.cloak.R;
import com.belvivik.cloak.db.AppFile;
import com.belvivik.cloak.utils.Constants;
import com.belvivik.cloak.utils.FlurryEvents;
import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.belvivik.ui.OperationDialog;
import com.belvivik.ui.util.DialogUtils;
import com.belvivik.util.DocumentTypeHelper;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.flurry.android.FlurryAgent;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.Locale;

public class FileFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * Every context-menu item is added with this group id. onContextItemSelected returns false for
     * any other group, so those items are left for other handlers.
     */
    public static final int CONTEXT_MENU_GROUP_ID = 100;

    /** host activity; this fragment only attaches to CloakFilesActivity **/
    CloakFilesActivity cloakActivity;
    
    // This is the Adapter being used to display the list's data.
    FileListAdapter mAdapter;

    private static final ServiceLogger logger = Log.getLogger(FileFragment.class);

    /**
     * The only loader this fragment runs; it feeds the file list.
     */
    private static final int LOADER_ID = 0;

    /**
     * Context-menu item ids. They only need to be distinct inside CONTEXT_MENU_GROUP_ID and are
     * separate from the permission request codes below, even where the numbers match.
     */
    private static final int MENU_UNCLOAK = 3;

    private static final int MENU_DELETE = 4;

    private static final int MENU_SEND_FILE = 5;

    private static final int MENU_ADD_RECIP = 6;

    private static final int MENU_OPEN_WITH = 7;

    private static final int MENU_RENAME = 8;
    
    private static final int MENU_OPEN = 9;
    
    private static final int MENU_CLOAK = 1;
    
    private static final int MENU_CLOAKNSHARE = 2;
    
    /**
     * cloakActivity must be set before any menu handler runs, because those handlers call it
     * without a null check. Attaching to any other activity type throws at once.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof CloakFilesActivity) {
            cloakActivity = (CloakFilesActivity) activity;
        } else {
            throw new RuntimeException("FileFragment can only be attached to CloakActivity");
        }
    }

    /**
     * Drops the reference so the detached activity is no longer held; handlers that use
     * cloakActivity must not run after this.
     */
    @Override   
    public void onDetach() {
        super.onDetach();
        cloakActivity = null;
    }
    
    /**
     * The adapter starts with a null cursor so it exists before the loader delivers data.
     * setHasOptionsMenu is what routes onPrepareOptionsMenu and onOptionsItemSelected to this
     * fragment.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Create an empty adapter we will use to display the loaded data.
        mAdapter = new FileListAdapter(getActivity(), null);
        setHasOptionsMenu(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Give some text to display if there is no data.
        setEmptyText(getString(R.string.tapPlus));

        setListAdapter(mAdapter);

        // Start out with a progress indicator.
        setListShown(false);

        // Needed for onListItemClick, which opens the context menu rather than acting on the row
        // directly.
        registerForContextMenu(getListView());

        // Prepare the loader. Either re-connect with an existing one,
        // or start a new one.
        LoaderManager lm = getLoaderManager();
        // If the LoaderManager still holds loader 0, for example after the fragment is re-created,
        // restartLoader discards its old result and runs a fresh query. Otherwise initLoader
        // creates the loader.
        Loader<?> ldr = lm.getLoader(LOADER_ID);
        if (null != ldr) {
            lm.restartLoader(LOADER_ID, null, this);
        } else {
            lm.initLoader(LOADER_ID, null, this);
        }
    }

    /**
     * Finds the chosen file through the ViewHolder that bindView attached as the row's tag, so the
     * row must have been bound. It returns true when the item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        if (item.getGroupId() != CONTEXT_MENU_GROUP_ID) {
            return false;
        }
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        FileListAdapter.ViewHolder vh = (FileListAdapter.ViewHolder) info.targetView.getTag();
        AppFile af = vh.file;
        File f = new File(af.getPath());
        Bundle payload = new Bundle();
        switch (item.getItemId()) {
        case MENU_CLOAK: {
            String name = af.getOriginalName();
            // Drops everything from the last dot on: "report.pdf" gives "report", "a.b.txt" gives
            // "a.b", and a name with no dot is passed whole.
            int ext = name.lastIndexOf('.');

            cloakActivity.cloakFile(FileUtils.getUri(f), ext != -1 ? name.substring(0, ext) : name, null);
            break;
        }
        case MENU_CLOAKNSHARE: {
        	// The type is looked up from the full original name. Bitmap, JPEG, GIF and PNG open
        	// the share screen in photo mode; every other type uses the plain share mode.
        	DocumentTypeHelper.DocumentType dt = DocumentTypeHelper.getDocumentTypeByExtension(af.getOriginalName());
        	boolean cloakPhoto = false;
            switch (dt) {
            case BMP:
            case JPEG:
            case GIF:
            case PNG:
            	//can be photo
            	cloakPhoto = true;
            	break;
            default:
            	break;
            }
            
        	CloakShareActivity.Mode mode = cloakPhoto ? CloakShareActivity.Mode.CLOAK_PHOTO : CloakShareActivity.Mode.CLOAK_SHARE;
        	startActivity(mode.getIntent(getActivity()).setData(FileUtils.getUri(f)));
        	break;
        }
        case MENU_DELETE:
            // Nothing is deleted here. The path travels in the dialog payload under EX_PATH, and
            // the dialog tag tells the activity which operation to run when the dialog is
            // answered.
            payload.putString(CloakFilesActivity.Tags.EX_PATH.toString(), af.getPath());
            cloakActivity.showOperationDialog(
                CloakFilesActivity.Tags.TAG_DELETE_DIALOG.name(), OperationDialog.DialogMode.MODE_ALERT.getDialog(getActivity())
                    .setTitle(R.string.delete).setText(R.string.delete_document_prompt)
                    .setPositiveButton(android.R.string.yes).setNegativeButton(android.R.string.no)
                    .setPayload(payload).build());
            return true;
        case MENU_UNCLOAK: {
            Uri uri = FileUtils.getUri(f);
            logger.debug("Uncloaking file from context menu: {}", uri);
            cloakActivity.uncloakFile(uri);
            return true;
        }
        case MENU_SEND_FILE:
            shareFile(f);
            return true;
        case MENU_ADD_RECIP:
            // The file's current recipients are passed under "ex_recipients" so the recipient
            // screen starts from them.
            startActivity(CloakShareActivity.Mode.ADD_RECIPIENTS.getIntent(getActivity()).setData(FileUtils.getUri(f))
                .putStringArrayListExtra("ex_recipients", af.getRecipients()));
            return true;
        case MENU_OPEN_WITH: {
            // The extension includes its dot, for example ".PDF". It is stripped to "PDF" and
            // logged lowercased as "pdf". A bare "." keeps length 1, is left as is, and then finds
            // no MIME type.
            String ext = FileUtils.getExtension(af.getPath());
            if (ext != null && ext.length() > 1) {
                ext = ext.substring(1);
                FlurryAgent
                    .logEvent("evt_view_file",
                        new FlurryEvents.EventParams().addParam("file_type", ext.toLowerCase(Locale.ENGLISH))
                            .getParams());
            }
            String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
            if (TextUtils.isEmpty(mime)) {
                mime = "*/*";
            }
            try {
                startActivity(new Intent(Intent.ACTION_VIEW).setDataAndType(FileUtils.getUri(new File(af.getPath())), mime));
            }
            catch (ActivityNotFoundException e) {
                DialogUtils.showToast(getActivity(), R.string.no_suitable_application);
            }
            break;
        }
        case MENU_RENAME: {
            String filename = StringUtil.basename(af.getPath());
            // The rename dialog carries the full path in its payload. Its text field is prefilled
            // from the file's base name, which has been passed through removeExtension.
            payload.putString(CloakFilesActivity.Tags.EX_PATH.toString(), af.getPath());
            cloakActivity.
                showOperationDialog(CloakFilesActivity.Tags.TAG_RENAME_DIALOG.name(), OperationDialog.DialogMode.MODE_TEXT.getDialog(getActivity()).setTitle(R.string.action_rename)
                .setText(StringUtil.removeExtension(filename)).setHint(R.string.hint_enter_file_name)
                    .setPositiveButton(android.R.string.ok).setNegativeButton(android.R.string.cancel).setPayload(payload)
                    .build());
            break;
        }
        case MENU_OPEN:
            // Runs the same action the older tap handler used: uncloak or open.
            previousListItemClickAction(af);
            break;
        default:
            return false;
        }
        // Cases that break out of the switch count as handled.
        return true;
    }

    /**
     * Shares the file through a chooser as an ACTION_SEND stream with a wildcard type. A missing
     * target app shows a toast.
     */
    private void shareFile(File f) {

        FlurryAgent.logEvent("evt_share");
        Intent i = new Intent(Intent.ACTION_SEND);
        i.putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(f));
        i.setType("*/*");
        try {
            startActivity(Intent.createChooser(i, getResources().getText(R.string.share)));
        }
        catch (ActivityNotFoundException e) {
            DialogUtils.showToast(getActivity(), R.string.no_suitable_application);
        }

    }

    /**
     * Paths ending in .clk get recipient, share and uncloak items; any other file gets open,
     * open-with, cloak, cloak-and-share and rename. Delete is always added last. The comparison
     * includes the dot and ignores case.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        FileListAdapter.ViewHolder vh = (FileListAdapter.ViewHolder) info.targetView.getTag();
        String ext = FileUtils.getExtension(vh.file.getPath());
        int gId = CONTEXT_MENU_GROUP_ID;
        if (!ext.equalsIgnoreCase(".clk")) {
            menu.add(gId, MENU_OPEN, 0, R.string.action_open_default);
            menu.add(gId, MENU_OPEN_WITH, 0, R.string.action_open);
            menu.add(gId, MENU_CLOAK, 0, R.string.action_cloak_document);
            menu.add(gId, MENU_CLOAKNSHARE, 0, R.string.action_cloak_share);
            menu.add(gId, MENU_RENAME, 0, R.string.action_rename);
        } else {   
            menu.add(gId, MENU_ADD_RECIP, 0, R.string.add_recipients);
            menu.add(gId, MENU_SEND_FILE, 0, R.string.share);
            menu.add(gId, MENU_UNCLOAK, 0, R.string.uncloak);
        }
        menu.add(gId, MENU_DELETE, 0, R.string.action_delete);
    }

    /**
     * Picks one action for a file. A .clk file is uncloaked. Image types open ViewerActivity, text
     * and source types open TextEntryActivity, and anything else goes to an ACTION_VIEW intent
     * typed by MIME. A null file does nothing.
     */
    public void previousListItemClickAction(AppFile af) {
        if (null != af) {
            // item was clicked - if this is a cloaked file, uncloak, else
            // perform any action

            String path = af.getPath();
            String ext = FileUtils.getExtension(path);
            // The dot is stripped here, ".clk" becoming "clk". So the type lookup below gets a
            // bare extension, unlike the cloak-and-share case, which passes a full name.
            if (!TextUtils.isEmpty(ext) && ext.startsWith(".")) {
                ext = ext.substring(1);
            }

            if ("clk".equalsIgnoreCase(ext)) {
                Uri uri = FileUtils.getUri(new File(af.getPath()));
                logger.debug("Uncloak file by clicking: {}", uri);
                cloakActivity.uncloakFile(uri);

            } else {
                if (!TextUtils.isEmpty(ext)) {
                    FlurryAgent.logEvent("evt_view_file",
                        new FlurryEvents.EventParams().addParam("file_type", ext).getParams());
                }
                DocumentTypeHelper.DocumentType type = DocumentTypeHelper.getDocumentTypeByExtension(ext);
                Intent intent;
                switch (type) {
                case BMP:
                case JPEG:
                case GIF:
                case PNG:
                case SVG:
                case TIFF:
                    intent = new Intent(getActivity(), ViewerActivity.class);
                    // ViewerActivity is given the path under the literal key "ex_path", while
                    // TextEntryActivity below uses Constants.EX_PATH.
                    intent.putExtra("ex_path", path);
                    break;
                case HTML:
                case XML:
                case C:
                case CPP:
                case CSharp:
                case CHeader:
                case Java:
                case PythonScript:
                case ShellScript:
                case XAML:
                case Text:
                    intent = new Intent(getActivity(), TextEntryActivity.class);
                    intent.putExtra(Constants.EX_PATH, path);
                    break;
                default:
                    String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
                    if (TextUtils.isEmpty(mime)) {
                        mime = "*/*";
                    }
                    intent = new Intent(Intent.ACTION_VIEW).setDataAndType(FileUtils.getUri(new File(path)), mime);
                    break;
                }
                try {
                    startActivity(intent);
                }
                catch (ActivityNotFoundException e) {
                    DialogUtils.showToast(getActivity(), R.string.no_suitable_application);
                }
            }
        }
    }

    /**
     * Takes list-click arguments and reads the file from the clicked row's ViewHolder tag before
     * running the single-file action.
     */
    public void previousListItemClickAction(ListView l, View v, int position, long id) {
        FileListAdapter.ViewHolder vh = (FileListAdapter.ViewHolder) v.getTag();
        AppFile af = vh.file;
        previousListItemClickAction(af);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);
        // A plain tap opens the same context menu as a long press.
        v.showContextMenu();
    }

    /**
     * Loads the files belonging to the current user, newest first.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // String.valueOf turns a null user name into the text "null". sqlEscapeString quotes and
        // escapes the name, so O'Neil becomes 'O''Neil' in the selection. A null projection
        // returns all columns, and CREATED DESC puts the newest files first.
        String uname = ServiceProxyManager.getInstance(getActivity()).getCredential().userName;
        return new CursorLoader(getActivity(), AppFile.URI, null,
            "USER = " + DatabaseUtils.sqlEscapeString(String.valueOf(uname)), null,
            "CREATED DESC");
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing first stops items from piling up each time the menu is prepared. The activity's
        // inflater then fills it from file_frag_menu.
        menu.clear();
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.file_frag_menu, menu);
    }

    /*To check whether READ_EXTERNAL_STORAGE permission is granted or not.*/
    public void handleStoragePermission(int pRequestCode)
    {
        // Only read access is checked, but read and write are both requested. The request code
        // goes with the request. When access is already granted, code 3 opens the file chooser for
        // cloaking and code 4 for uncloaking; any other code does nothing.
        if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.READ_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            },pRequestCode);

        } else {
            if (pRequestCode == PERMISSIONS_REQUEST_CLOAK_STORAGE) {
                ((CloakFilesActivity) getActivity()).chooseFile(true);
            }
            else if (pRequestCode == PERMISSIONS_REQUEST_UNCLOAK_STORAGE) {
                ((CloakFilesActivity) getActivity()).chooseFile(false);
            }
        }
    }

    /**
     * Request codes for handleStoragePermission. They choose which chooser opens once storage
     * access is available.
     */
    public static final int PERMISSIONS_REQUEST_CLOAK_STORAGE = 3;
    public static final int PERMISSIONS_REQUEST_UNCLOAK_STORAGE = 4;

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // One ACTION_VIEW intent is shared by the link items. The email item switches its action
        // to SENDTO. Ids not handled here go to the superclass.
        final Intent i = new Intent(Intent.ACTION_VIEW);
        switch (item.getItemId()) {
        case R.id.action_new_note:
            FlurryAgent.logEvent("ui_new_note");
            startActivity(new Intent(getActivity(), TextEntryActivity.class));
            return true;
        case R.id.action_new_photo:
            ((CloakFilesActivity) getActivity()).takePhoto();
            return true;
        case R.id.action_cloak_document:
            handleStoragePermission(PERMISSIONS_REQUEST_CLOAK_STORAGE);
            return true;
        case R.id.action_uncloak_document:
            // uncloak document
            handleStoragePermission(PERMISSIONS_REQUEST_UNCLOAK_STORAGE);
            return true;
        // The help items launch ACTION_VIEW on web addresses, and whatever app handles them opens.
        case R.id.action_yt_videos:
            startActivity(i.setData(Uri.parse("http://www.youtube.com/playlist?list=PL9ECk3vL85aIBm_dzfOWtToLYro-VnWtM")));
            return true;
        case R.id.action_help_pages:
            startActivity(i.setData(Uri.parse("https://www.vendor.example/help.html")));
            return true;
        case R.id.action_faq:
            startActivity(i.setData(Uri.parse("https://www.vendor.example/help.html")));
            return true;
        case R.id.action_email_us:
            try {
                // A mailto address opens an email composer. With no email app the user gets a
                // toast.
                startActivity(i.setAction(Intent.ACTION_SENDTO).setData(Uri.parse("mailto:support@vendor.example")));
            }
            catch (ActivityNotFoundException e) {
                DialogUtils.showToast(getActivity(), R.string.no_suitable_application);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mAdapter.changeCursor(null);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // Set the new data in the adapter.
        mAdapter.changeCursor(cursor);

        // The list should now be shown.
        if (isResumed()) {
            setListShown(true);
        } else {
            setListShownNoAnimation(true);
        }
    }

    /**
     * Redraws rows from the current cursor without querying again. The null check covers calls
     * made before onCreate.
     */
    public void refresh() {
        if (mAdapter != null) {
            mAdapter.notifyDataSetChanged();
        }
    }
}
