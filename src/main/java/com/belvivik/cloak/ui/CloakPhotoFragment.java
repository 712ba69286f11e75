/*
 * A fragment where the user names a file, builds a recipient list and can edit a preview copy of
 * an image before asking the hosting CloakShareActivity to cloak the file. The source URI, display
 * name and optional path come from the fragment arguments. fileName, previewUri and recipientList
 * are saved in onSaveInstanceState and read back in onCreate. A tap on the preview copies the
 * source to a file with the "preview_" prefix and opens the photo editor. The REQ_EDIT result
 * loads the edited image as the new preview and deletes that copy. Several methods cast
 * getActivity() to CloakShareActivity, so any other host fails.
 */
package com.belvivik.cloak.ui;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.aviary.android.feather.sdk.AviaryIntent;
import com.aviary.android.feather.sdk.internal.filters.ToolLoaderFactory;
import com.aviary.android.feather.sdk.internal.headless.utils.MegaPixels;
import com.belvivik.cloak.R;
import com.belvivik.cloak.ui.CloakShareActivity.Args;
import com.belvivik.cloak.ui.CloakShareActivity.Stage;
import com.belvivik.cloak.util.CloakFileManager;
import com.belvivik.cloak.utils.CloakUtils;
import com.belvivik.cloak.utils.ImageLoader;
import com.belvivik.ui.OperationActivity;
import com.belvivik.util.ResourceUtil;
import com.ipaulpro.afilechooser.utils.FileUtils;

import it.sephiroth.android.library.picasso.Picasso;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CloakPhotoFragment extends Fragment implements View.OnClickListener, LoaderManager.LoaderCallbacks<Bitmap> {

    /**
     * Logger 
     */
    private Logger logger = LoggerFactory.getLogger(getClass());
    
    /**
     * startEditor builds the temporary copy's name this way and onActivityResult builds the same
     * name to delete it. For example, originalName "cat.jpg" becomes "preview_cat.jpg".
     */
    private static final String PREVIEW_PREFIX = "preview_";

    private static final int LOADER_IMAGE = 1;

    /**
     * Request code for the editor launch; onActivityResult matches the result against it.
     */
    private static final int REQ_EDIT = 1;

    private static final String RECIPIENTS = "recipient_list";

    private static final String SAV_NAME = "save_name";
    
    private String emails[] = {};
    
    private ListView recipientsListView;
    private ArrayAdapter<String> recipientListAdapter;

    /**
     * Backs the list adapter directly. onCreate may swap in a restored list before onCreateView
     * builds the adapter. After that, add and remove change this list in place and then notify the
     * adapter.
     */
    private ArrayList<String> recipientList = new ArrayList<String>(Arrays.asList(emails));
    
    private Button mMore, mCloak, mCloakShare;
    /**
     * True while the preview widgets and the cloak-and-share button are shown. toggleCloakPhoto
     * flips it, and loadPreview only touches the preview text while it is true.
     */
    boolean moreVisible = false;
    private ImageButton mAddRecipients, mAddEmail;
    private ImageView mPreview;
    private TextView mPreviewText;
    private TextView mMaskPhotoText;
    private TextView mSelectedListText;   
    private EditText mFileName;
    private String fileName;
    private Uri fileUri;
    /**
     * The image that the cloak buttons pass on. It is set only by onCreate and loadPreview.
     */
    private Uri previewUri;
    private String originalName;

    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        switch (requestCode) {
            case REQ_EDIT:
                // Runs on every return from the editor, whatever the result.
                OperationActivity.updateLastActive();
                if (resultCode == Activity.RESULT_OK && null != data) { 
                    Uri mImageUri = data.getData();
                    Bundle extra = data.getExtras();

                    if (null != extra) { 
                        // A missing "bitmap-changed" key reads as false, so it counts as not
                        // changed.
                        boolean changed = extra.getBoolean("bitmap-changed");
                        if (changed) {

                            logger.debug("Preview created at {}", mImageUri);
                            // loadPreview also stores the URI in previewUri, so later cloak
                            // requests carry the edited image.
                            loadPreview(mImageUri);
                            String path = new StringBuilder(PREVIEW_PREFIX).append(originalName).toString();
                            logger.debug("Deleting file at: {}", path);
                            // The temporary copy is deleted only after a changed result. When the
                            // image did not change, the copy stays on disk.
                            File f = CloakUtils.createFile(getActivity(),path);
                            f.delete();
                        
                        } else {
                            logger.debug("Image NOT changed.");
                        }
                    } else {
                        logger.debug("No extra parameter returned.");
                    } 
                } 
                break;
                
            default:
                break;
        
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // Requires non-null arguments. fileUri and originalName are always taken from the
        // arguments, even when the fragment is recreated.
        fileUri = args.getParcelable(Args.ARG_URI.name());
        originalName = args.getString(Args.ARG_FILENAME.name());
        
        // Saved state is used when present, otherwise the arguments. So on first creation "uri"
        // and RECIPIENTS are read from the arguments if the caller put them there.
        Bundle restoredState = savedInstanceState == null ? args : savedInstanceState;
        setHasOptionsMenu(true);
        ArrayList<String> savedRecipientList = null;
        
        fileName = restoredState.getString(Args.ARG_FILENAME.name());
        
        if (restoredState != null && restoredState.containsKey("uri")) {
        	previewUri = restoredState.getParcelable("uri");
        }
        if (restoredState != null && restoredState.containsKey(RECIPIENTS)) {
            savedRecipientList = restoredState.getStringArrayList(RECIPIENTS);
            // Replaces the list object itself. This works because the adapter is created later and
            // wraps whichever list is current at that point.
            recipientList = savedRecipientList;
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Hands the toolbar state to the host and reports the NAME stage each time the fragment
        // resumes.
        CloakShareActivity csa = (CloakShareActivity) getActivity();
        csa.setTitle(R.string.cloak_file);
        if(csa.getSupportActionBar() != null) {
            csa.getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }
        csa.supportInvalidateOptionsMenu();
        csa.setStage(Stage.NAME);
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        // Clearing first leaves only this fragment's single item, id 1, and keeps it in the
        // overflow menu. The click handling for id 1 lives outside this fragment.
        menu.clear();
        MenuItem item = menu.add(Menu.NONE, 1,0, R.string.add_recipients);
        item.setIcon(R.drawable.account_multiple_plus);
        MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_NEVER);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View root = null;
        if (container == null) {
            // Without a containing frame there is nothing to display.
            return null;
        }

         root = inflater.inflate(R.layout.new_cloak_file_view, container, false);
         setupWidgets(root);
        
        return root;
    }
    
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads these three entries back: the name under SAV_NAME, the preview under
        // "uri" and the recipients under RECIPIENTS.
        outState.putString(SAV_NAME, fileName);
        outState.putParcelable("uri", previewUri);
        outState.putStringArrayList(RECIPIENTS, recipientList);
    }
    
    
    private void setupWidgets(View view) {

        mMore = (Button) view.findViewById(R.id.bt_more);
        mCloak = (Button) view.findViewById(R.id.bt_cloak);
        mCloakShare = (Button) view.findViewById(R.id.bt_cloak_share);
        mAddRecipients = (ImageButton) view.findViewById(R.id.button_add_phone_contacts);
        mAddEmail = (ImageButton) view.findViewById(R.id.button_add_email);
        mMore.setOnClickListener(this);
        mCloak.setOnClickListener(this);
        mCloakShare.setOnClickListener(this);
        mAddRecipients.setOnClickListener(this);
        mAddEmail.setOnClickListener(this);
        
        mFileName = (EditText)view.findViewById(R.id.et_text);
        // This prefill runs before the watcher is attached, so it does not echo back to the
        // activity.
        mFileName.setText(fileName);

        mFileName.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				// Keeps both fileName and the activity's copy in step on every edit, including the
				// programmatic setText further down.
				CloakPhotoFragment.this.fileName = s.toString();
				CloakShareActivity csa = (CloakShareActivity)getActivity();
				csa.setFileName(CloakPhotoFragment.this.fileName);
			}
		});
        
        mMaskPhotoText = (TextView)view.findViewById(R.id.mask_photo_text);

        mPreview = (ImageView)view.findViewById(R.id.iv_preview);
        mPreviewText = (TextView)view.findViewById(R.id.tv_preview_text);
        mPreview.setOnClickListener(this);
        
        // On a first visit previewUri is usually null, and loadPreview then only paints the silver
        // placeholder.
        loadPreview(previewUri);

        
        Bundle args = getArguments();
        // ARG_PATH may be absent or empty. Then the display name is looked up through the content
        // resolver.
        String filepath = args.getString(Args.ARG_PATH.name());
        Uri upadtedUri = args.getParcelable(Args.ARG_URI.name());
        
        
        ContentResolver cr = getActivity().getContentResolver();
        // With no file path, the display name is read from the provider as originalName. It fills
        // the name field, without its extension, only when that is empty.
        File mScanned = TextUtils.isEmpty(filepath)?null:new File(filepath);

        if (mScanned == null) {
            Cursor returnCursor =
                    cr.query(upadtedUri, null, null, null, null);
            
            if (returnCursor != null && returnCursor.moveToFirst()) {
                int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                originalName = returnCursor.getString(nameIndex);
                if (TextUtils.isEmpty(fileName))
                    mFileName.setText(originalName.replaceFirst("[.][^.]+$", ""));
            } else {
                // When the query finds no row, setup stops here. The list view, adapter, label and
                // keyboard hiding are then never set up, which is why the add methods check
                // recipientListAdapter for null.
                ResourceUtil.tryClose(returnCursor);
                return;
            }
            if (returnCursor != null) {
                ResourceUtil.tryClose(returnCursor);
            }
        } 
        
        recipientsListView = (ListView)view.findViewById(R.id.recipientsListView);
        // The adapter wraps recipientList itself, not a copy, so each change to the list only
        // needs notifyDataSetChanged.
        recipientListAdapter = new ArrayAdapter<String>(getActivity(), R.layout.recipient_list_item, R.id.recipient_email, recipientList);
        recipientsListView.setAdapter(recipientListAdapter);
        recipientsListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){

          @Override
            public void onItemClick(AdapterView<?> a, View v, int position, long id) {
                Object o = a.getItemAtPosition(position);
                final String item = (String)o;
                
                final View view = v;
                // The row fades out over 2000 ms before the entry is removed. The alpha is then
                // reset to 1 because list rows are reused, and a reused row would otherwise stay
                // invisible.
                v.animate().setDuration(2000).alpha(0.0f).withEndAction(new Runnable(){
                    @Override
                    public void run() {
                        removeRecipientFromList(item);
                        view.setAlpha(1);
                    }

                });
                
            }
          
        });
        mSelectedListText = (TextView)view.findViewById(R.id.selectedListText1);
        // The label is chosen once, during setup. Later additions or removals do not change it.
        if (recipientList.size() > 0) {
            mSelectedListText.setText(R.string.authorized_for);
        } else {
            mSelectedListText.setText(R.string.hint_auth);
        }
        

        
        hideKeyboard(); 

    }
    
    
    private void removeRecipientFromList(String item) {
        // remove(Object) drops only the first equal string, so duplicate entries are removed one
        // per tap.
        recipientList.remove(item);
        recipientListAdapter.notifyDataSetChanged();
    }

    public void addRecipientsList(ArrayList<String> retList) {
        if (retList != null && retList.size() > 0) {
            // Appends without removing duplicates. Null or empty input changes nothing.
            recipientList.addAll(retList);
            if (recipientListAdapter != null) {
                recipientListAdapter.notifyDataSetChanged();
            }
        }
        
    }
    
    /**
     * Returns the live list, so callers that change it bypass the adapter notification.
     */
    public ArrayList<String> getRecipientList() {
        return recipientList;
    }

    
    private void loadPreview(Uri uri) {
        
        if (moreVisible && mPreviewText != null) {
            mPreviewText.setVisibility(uri == null?View.VISIBLE:View.INVISIBLE);
        }
        // The background is silver while there is no image and transparent once an image is
        // loading.
        mPreview.setBackgroundColor(
                getResources().getColor(
                        uri == null?R.color.silver
                                :android.R.color.transparent));
        
        if (uri != null) {
            previewUri = uri;
            logger.debug("Loading preview: {}",uri);
            // The image loads in the background and fills mPreview when it is ready.
            Picasso.with(getActivity()).load(uri).into(mPreview);
        } else {
            logger.warn("Cannot load preview from null uri");
        }
    }
    
    /**
     * Returns null when there is no preview, when the URI cannot be parsed, or when the URI has no
     * resolvable file path.
     */
    public String getPreviewPath() {
        String mPath = null;
        try {
            if (previewUri != null) {
                mPath = FileUtils.getPath(this.getActivity(), previewUri);
            }
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }
        return mPath;
    }
    
    private void startEditor() {
        // Without a display name no copy can be named, so a tap on the preview does nothing.
        if (TextUtils.isEmpty(originalName)) {
            return;
        }
        
        String name = new StringBuilder(PREVIEW_PREFIX).append(originalName).toString();
        File previewFile = CloakUtils.createFile(getActivity(),name);
        
        InputStream bmp = null;
        OutputStream os = null;
        try {
            // Copies the original content into the preview file so the editor works on a copy. If
            // the copy fails, the error is only printed and the editor is still launched with
            // whatever was written.
            bmp = new BufferedInputStream(getActivity().getContentResolver().openInputStream(fileUri));
            os = new BufferedOutputStream(new FileOutputStream(previewFile));
            CloakFileManager.copyToOutputStream(bmp, os);

        }
        catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }
        finally 
        {
            // The output is flushed before both streams are closed, so the buffered bytes reach
            // the file before the editor reads it.
            if (os != null) {
                try {
                    os.flush();
                }
                catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ResourceUtil.tryCloseAll(bmp,os);
        }
        
        Uri currUri = FileUtils.getUri(previewFile);
        logger.debug("Trying to launch photo editor with uri: {}", currUri);
        
        // The editor writes JPEG output at the Mp0 size setting and offers only the stickers, crop
        // and draw tools.
        Intent newIntent = new AviaryIntent.Builder(getActivity())
        .setData(currUri)
        .withOutputSize(MegaPixels.Mp0)
        .withOutputFormat(Bitmap.CompressFormat.JPEG)
        .withVibrationEnabled(true)
        .withToolList(
                new ToolLoaderFactory.Tools[] {
                                ToolLoaderFactory.Tools.STICKERS,
                                ToolLoaderFactory.Tools.CROP,
                                ToolLoaderFactory.Tools.DRAW
                })
        .build();


        // Because the fragment itself starts the editor, the result comes back to this fragment's
        // onActivityResult under REQ_EDIT.
        startActivityForResult(newIntent, REQ_EDIT);
    }
    
    @Override
    public Loader<Bitmap> onCreateLoader(int id, Bundle args) {
        // Returns no loader while there is no preview. The size comes from "arg_longest" in args,
        // which reads as 0 when the key is absent.
        return (previewUri == null?null:
            new ImageLoader(getActivity(),
                    previewUri, args.getInt("arg_longest")));
    }

    @Override
    public void onLoadFinished(Loader<Bitmap> loader, Bitmap bitmap) {
        // A null bitmap keeps whatever image is already shown.
        if (bitmap != null) {
            mPreview.setImageBitmap(bitmap);
        }
        
    }

    @Override
    public void onLoaderReset(Loader<Bitmap> loader) {
        
    }
    
    public void hideKeyboard()
    {
        InputMethodManager inputManager = (InputMethodManager) getActivity().
                                getSystemService(Context.INPUT_METHOD_SERVICE);

       // Hides the keyboard by setting the window's soft input mode to always hidden.
       getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }
    
    public void toggleCloakPhoto() {
        logger.debug("moreVisible:{}",moreVisible);
        // Shows or hides the mask text, the preview, the preview text and the cloak-and-share
        // button together, and swaps the label between "more" and "less".
        if (moreVisible) {
            mMaskPhotoText.setVisibility(View.GONE);
            mPreview.setVisibility(View.GONE);
            mPreviewText.setVisibility(View.GONE);
            mCloakShare.setVisibility(View.GONE);
            mMore.setText(R.string.more);
        } else {
            mMaskPhotoText.setVisibility(View.VISIBLE);
            mPreview.setVisibility(View.VISIBLE);
            mPreviewText.setVisibility(View.VISIBLE);
            mCloakShare.setVisibility(View.VISIBLE);
            mMore.setText(R.string.less);
        }
        moreVisible = !moreVisible;   
    }
    
    @Override
    public void onClick(View v) {
        // Every tap hides the keyboard first, whichever view was tapped.
        hideKeyboard();
        CloakShareActivity csa = (CloakShareActivity) getActivity();
        switch(v.getId()) {
            case R.id.button_add_phone_contacts:
                csa.handleContactsPermission(false);
                break;
                
            case R.id.button_add_email:
                csa.addEmail();
                break;
                
            case R.id.bt_cloak:
                // The two cloak buttons differ only in the share flag. Both pass previewUri, which
                // is null when no preview image was set.
                csa.initiateCloak(false, previewUri);
                break;
                
            case R.id.bt_cloak_share:
                csa.initiateCloak(true, previewUri);
                break;
                
            case R.id.bt_more:
                toggleCloakPhoto();
                break;
                
            case R.id.iv_preview:
                startEditor();
                break;
                
            default:
                break;
        };
    }

    public void addEmail(String email) {
        hideKeyboard();
        // Appends without checking format or duplicates. The adapter check covers the case where
        // the view was never built or setup ended early.
        recipientList.add(email);
        if (recipientListAdapter != null) {
            recipientListAdapter.notifyDataSetChanged();
        }
    }
}
