/*
 * Runs the flow for cloaking a file: the file is named and given recipients, cloaking is started,
 * and the result is handled for four entry modes. onCreate takes the file URI from an ACTION_SEND
 * stream or from the intent data and mode extra, then restores or sets up the stage, name and
 * account state. setupWidgets places the first fragment for the mode. The done menu item collects
 * the picked recipients, then logs out or checks credentials before initiateCloak. initiateCloak
 * gathers recipients and a preview path for cloakFile, which shows a progress dialog and hands off
 * to the superclass. handleCloak then shares the output, opens the file list, moves to the upload
 * screen, or finishes.
 */
package com.belvivik.cloak.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.text.TextUtils;
import android.view.MenuItem;

import com.belvivik.cloak.CloakOperations;
import com.belvivik.cloak.CloakService;
import com.belvivik.cloak.R;
import com.belvivik.cloak.ui.contact.ContactMainFragment;
import com.belvivik.cloak.utils.Constants;
import com.belvivik.cloak.utils.FlurryEvents;
import com.belvivik.cloak.utils.LoginHelper;
import com.belvivik.db.tables.UserProfile;
import com.belvivik.ui.OpHandler;
import com.belvivik.ui.OperationDialog;
import com.belvivik.ui.OperationDialog.DialogMode;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.StringUtil;
import com.belvivik.util.Utils;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.flurry.android.FlurryAgent;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Hosts one screen at a time in cloak_share_view_holder and keeps the flow state (mode, stage,
 * name, accounts, picked recipients) that those screens and the operation handlers share.
 */
public class CloakShareActivity extends CloakActivity {
    /**
     * Extra keys read in onCreate when the activity is not started by ACTION_SEND; EX_MODE holds a
     * Mode name as written by Mode.getIntent.
     */
    public static final String EX_MODE = "ex_mode";
    public static final String EX_FILENAME = "ex_filename";
    public static final String EX_RECIPIENTS = "ex_recipients";

    /**
     * Fragment argument keys; each constant's name() is the bundle key.
     */
    public enum Args {
        ARG_MODE,
        ARG_FILENAME,
        ARG_ACCOUNT,
        ARG_ACCOUNTS,
        ARG_PATH,
        ARG_URI,
        ARG_PREVIEW,
    }

    /**
     * NAME is the starting stage; showUploadScreen sets UPLOAD, after which getSelectedUsers
     * finishes the activity instead of popping the back stack.
     */
    public static enum Stage {
        NAME,
        UPLOAD,
    }

    /**
     * ACTION_SEND always yields EXTERNAL_SHARE; any other start reads the mode from EX_MODE.
     */
    public static enum Mode {
        EXTERNAL_SHARE, // from an external application
        CLOAK_SHARE, // from within the app
        ADD_RECIPIENTS, // add recipients to an existing cloaked file
        CLOAK_PHOTO, // cloak a photo
        ;

        /**
         * Gets an intent to start CloakShareActivity with this mode.
         * @param x the context from which to launch the intent.
         * @return the intent
         */
        public Intent getIntent(Context x) {
            // toString is not overridden, so it returns the constant's name, which getMode feeds
            // back to valueOf.
            return new Intent(x, CloakShareActivity.class).putExtra(EX_MODE, toString());
        }

        /**
         * Gets the mode associated with this intent.
         * @param i the intent carrying the mode extra.
         * @return the mode
         */
        public static Mode getMode(Intent i) {
            // Enum.valueOf throws NullPointerException when the extra is absent and
            // IllegalArgumentException for a name that is not a constant.
            return valueOf(i.getStringExtra(EX_MODE));
        }
    }

    /**
     * Matched in onRequestPermissionsResult to resume the recipients screen.
     */
    private static final int PERMISSIONS_REQUEST_CONTACTS = 2;


    /**
     * Bundle keys for onSaveInstanceState and onCreate; the three account keys are written only in
     * EXTERNAL_SHARE mode.
     */
    private static final String SAV_STAGE = "stage";
    private static final String SAV_NAME = "name";
    private static final String SAV_ACCOUNT ="account";
    private static final String SAV_ACTIVE ="active";
    private static final String SAV_ACCOUNTS = "accounts";
    private static final String SAV_REM_FIRST = "rem_first";

	static final String TAG_ERROR = "error";
    static final String TAG_GET_EMAIL = "get_email";
    static final String TAG_NO_LOGIN = "no_login_error";
    static final String TAG_NO_FACEBOOK = "no_facebook_app";
    static final String TAG_CLOAK = "cloaking_dialog";
    static final String TAG_LOGIN = "login";
    static final String TAG_LOGOUT = "logout";
    static final String TAG_LOGIN_ERROR = "login_error";

    /**
     * Fragment tags that setupWidgets uses to find fragments the fragment manager restored.
     */
    private static final String FRAG_UPLOAD = "f_upload";
    private static final String FRAG_NAME_OWNER = "f_name_owner";
    private static final String FRAG_RECIPIENTS = "f_recipients";
    private static final String FRAG_PREVIEW = "f_preview";
    /**
     * Menu item ids handled in onOptionsItemSelected.
     */
    static final int MENU_DONE = 2;
    static final int MENU_ADD_PERSON = 1;
    /**
     * Request code for LoginActivity; a RESULT_OK under this code restarts the cloak in
     * onActivityResult.
     */
    private static final int CODE_LOGIN = 2;

    // state data
    private Mode mode;
    /**
     * Restored from saved state, otherwise NAME; showPreviewScreen and showUploadScreen also set
     * it.
     */
    private Stage stage;
    /**
     * Comes from EX_FILENAME or the file path's last segment without its extension; it is saved
     * only when non-empty.
     */
    private String fileName;
    private String mFilePath;
    private Uri fileUri;
    /**
     * IDs from the recipients picker; getSelectedUsers replaces the list only on a non-empty
     * selection, so an empty pick keeps the previous list.
     */
    private ArrayList<String> addedUsers = new ArrayList<>();
    /**
     * In EXTERNAL_SHARE both start as the first automatic profile; setAccount can change account,
     * and done logs out first when the two differ.
     */
    private String account;
    private String activeAccount;
    /**
     * Usernames of every profile on the device, filled only in EXTERNAL_SHARE and passed to the
     * hosted fragments.
     */
    private ArrayList<String> accounts = new ArrayList<String>();
    /**
     * A boxed Boolean so that null means no permission flow has started; it is saved only when
     * non-null.
     */
    private Boolean remFirst;
    /**
     * Existing recipients from EX_RECIPIENTS, which are excluded from the picker.
     */
    private ArrayList<String> recipients = null;

    // screen fragments
    NameOwnerFragment mNameOwnerFragment;
    /**
     * Set on creation and re-fetched by tag in setupWidgets after recreation, so they may be null
     * until their screen is shown.
     */
    CloakPhotoFragment mPreviewScreen;
    ContactMainFragment mRecipientsFragment = null;
    UploadFragment mUploadFragment = null;
    Fragment mUploadScreen;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);

        setContentView(R.layout.cloak_share_activity);

        Intent i = getIntent();
        // A share from another app carries the file as EXTRA_STREAM; without it there is nothing
        // to cloak, so the activity closes before any state is set up.
        if (Intent.ACTION_SEND.equals(i.getAction())) {
            fileUri = i.getParcelableExtra(Intent.EXTRA_STREAM);
            mode = Mode.EXTERNAL_SHARE;
            if (fileUri == null) {
                //some error msg
                showToast(R.string.error_file_access);
                //stop loading this activity
                finish();
                return;
            }
        } else {
            // Started from within the app, where Mode.getMode throws if EX_MODE is missing.
            fileUri = i.getData();
            mode = Mode.getMode(i);
            fileName = i.getStringExtra(EX_FILENAME);
            recipients = i.getStringArrayListExtra(EX_RECIPIENTS);
        }
        logger.debug("Has file URI: {}", fileUri);

        // Resolved once for both start paths; the path feeds the default name and the fragment
        // arguments.
        mFilePath = Utils.getRealPathFromURI(this, fileUri);

        // On recreation the saved name overrides the intent's; in other modes the account keys are
        // absent, so account, activeAccount and accounts come back null.
        if (saved != null) {
            fileName = saved.getString(SAV_NAME);
            account = saved.getString(SAV_ACCOUNT);
            activeAccount = saved.getString(SAV_ACTIVE);
            accounts = saved.getStringArrayList(SAV_ACCOUNTS);
            if (saved.containsKey(SAV_REM_FIRST)) {
                remFirst = saved.getBoolean(SAV_REM_FIRST);
            }
            String sstage = saved.getString(SAV_STAGE);
            // A missing stage key falls back to NAME.
            stage = sstage == null ? Stage.NAME :
                    Stage.valueOf(sstage);
        } else {
            stage = Stage.NAME;
            if (mode == Mode.EXTERNAL_SHARE) {
                List<UserProfile> profiles = SettingsManager.getUsersOnDevice(this);
                for (UserProfile profile : profiles) {
                    accounts.add(profile.getUsername());
                    // Only the first automatic profile becomes the selected and active account;
                    // later ones are only listed.
                    if (TextUtils.isEmpty(account) && profile.isAutomatic()) {
                        account = profile.getUsername();
                        activeAccount = account;
                    }
                }
            }

            try {
                // E.g. "/sdcard/Docs/report.final.pdf" gives the text between the last '/' and the
                // last '.', which is "report.final"; a null path, a path with no '.' (end index
                // -1), or a '.' only before the last '/' throws, and the catch leaves the name
                // null.
                if (StringUtil.isNullOrEmpty(fileName)) {
                    fileName = mFilePath.substring(mFilePath.lastIndexOf('/') + 1, mFilePath.lastIndexOf('.'));
                }
            } catch (Exception e) {
                fileName = null;
            }
        }

        // With no automatic account in EXTERNAL_SHARE, the user is sent to log in and this
        // activity closes without waiting for a result.
        if (mode == Mode.EXTERNAL_SHARE && TextUtils.isEmpty(account)) {
            // no accounts available
            Intent iLogin = new Intent(this, LoginActivity.class);
            startActivity(iLogin);
            finish();
        } else {
            setupWidgets();
        }
    }

    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        super.onActivityResult(reqCode, resCode, data);
        switch (reqCode) {
            case CODE_LOGIN:
                if (resCode == RESULT_OK) {
                    // Login succeeded, so the cloak resumes without forced sharing and without a
                    // preview override.
                    initiateCloak(false, null);
                }
                break;
        }
    }

    private void setupWidgets() {
        FragmentManager fm = getSupportFragmentManager();
        mNameOwnerFragment = (NameOwnerFragment) fm.findFragmentByTag(
            FRAG_NAME_OWNER);
        mRecipientsFragment = (ContactMainFragment) fm.findFragmentByTag(
                FRAG_RECIPIENTS);
        mPreviewScreen = (CloakPhotoFragment) fm.findFragmentByTag(FRAG_PREVIEW);
        // setupWidgets only fills the empty container; the switch picks the first screen by mode.
        if (mNameOwnerFragment == null && mRecipientsFragment == null &&
                mPreviewScreen == null) {
            // If any of them are non-null, the screens were restored by the
            // fragment manager and need not be added again.
            switch (mode) {
                case ADD_RECIPIENTS:
                    // The recipients picker reads contacts, so it is gated by the permission
                    // check.
                    handleContactsPermission(true);
                    break;
                case CLOAK_SHARE:
                case EXTERNAL_SHARE:
                    showNameOwnerScreen(true);
                    break;
                case CLOAK_PHOTO:
                    // With UPLOAD restored, the upload screen is committed first, and the preview
                    // is then added and resets stage to NAME; the preview fragment is null here,
                    // so the upload screen gets no preview path.
                    switch (stage) {
                        case UPLOAD:
                            showUploadScreen(false, null);
                            break;
                    }
                    showPreviewScreen(true);
                    break;
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        // A pop changes the visible fragment, so the options menu is rebuilt for it.
        supportInvalidateOptionsMenu();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (!TextUtils.isEmpty(fileName)) {
            outState.putString(SAV_NAME, fileName);
        }
        if (stage != null) {
            outState.putString(SAV_STAGE, stage.name());
        }
        if (remFirst != null) {
            outState.putBoolean(SAV_REM_FIRST, remFirst);
        }
        // Account state exists only for external shares, so the other modes save none of it.
        if(mode == Mode.EXTERNAL_SHARE) {
            outState.putString(SAV_ACCOUNT, account);
            outState.putString(SAV_ACTIVE, activeAccount);
            outState.putStringArrayList(SAV_ACCOUNTS,accounts);
        }
    }

    //=========================================================================
    // Recipient stage
    //=========================================================================
    public void handleContactsPermission(Boolean first) {
        // Kept so the asynchronous permission callback can show the screen with the same argument.
        // It is saved with the instance state.
        remFirst = first;
        // Check whether the permission is already granted or not.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CONTACTS) !=
                PackageManager.PERMISSION_GRANTED) {

            // Asynchronous; the answer arrives in onRequestPermissionsResult, which calls back
            // with the saved remFirst.
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.READ_CONTACTS},
                    PERMISSIONS_REQUEST_CONTACTS);
            // We'll invoke showRecipientsScreen from onRequestPermissionsResult
        } else {
            // When first, the picker is added with no back stack entry; otherwise it replaces the
            // current screen and pushes "recip".
            showRecipientsScreen(first);
            // ContactMainFragment pops one back stack entry when it starts.
            if(!first) {
                // The second call pushes another entry for the picker's own pop to consume,
                // leaving one for back navigation.
                showRecipientsScreen(first);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_REQUEST_CONTACTS:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // A denial or a cancelled request shows nothing, which in ADD_RECIPIENTS
                    // leaves the container empty.
                    handleContactsPermission(remFirst);
                }
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = true;
        FragmentManager fm = getSupportFragmentManager();
        switch (item.getItemId()) {
            case android.R.id.home:
                // if there are no fragments in the backstack to pop, exit
                int bsCount = fm.getBackStackEntryCount();
                // Up closes the activity when there is no screen to return to, otherwise it goes
                // back one screen.
                if (bsCount < 1) {
                    finish();
                } else {
                    fm.popBackStack();
                }
                break;

            case MENU_ADD_PERSON:
                handleContactsPermission(false);
                break;
            case MENU_DONE:
                retVal = done();
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }
        return retVal;
    }

    private void getSelectedUsers() {
        FragmentManager fm = getSupportFragmentManager();
        // Leaves the picker first: back to the previous screen at NAME, or the whole activity at
        // UPLOAD.
        if (stage != Stage.UPLOAD) {
            fm.popBackStack();
        } else {
            finish();
        }
        Selector us = mRecipientsFragment;
        Set<IdNamePair> idnps;
        if (us != null) {
            idnps = us.getSelected();
        } else {
            idnps = null;
        }

        // A null picker or an empty selection keeps addedUsers as it was.
        if (idnps != null && !idnps.isEmpty()) {
            addedUsers = new ArrayList<>(idnps.size());
            for (IdNamePair idnp : us.getSelected()) {
                logger.debug("user: {}", idnp.id);
                addedUsers.add(idnp.id);
            }
        }
        logger.debug("addedUsers: {}", addedUsers);
    }

    public boolean done() {
        logger.debug("in done, mode {}", mode);
        // The picked IDs go to whichever screen owns the recipient list for this mode.
        if(mode == Mode.CLOAK_PHOTO) {
            getSelectedUsers();
            mPreviewScreen.addRecipientsList(addedUsers);
        }else if(mode == Mode.CLOAK_SHARE ||
                (mode == Mode.EXTERNAL_SHARE && account.equals(activeAccount)) ){
            getSelectedUsers();
            mNameOwnerFragment.addRecipientsList(addedUsers);
        }else if(mode == Mode.EXTERNAL_SHARE && !account.equals(activeAccount)){
            // logout from current account
            Long requestId = getRequestId();
            // Switching accounts means logging out first; handleLogout then opens login, and
            // onActivityResult cloaks on success.
            showOperationDialog(TAG_LOGOUT, DialogMode.MODE_PROG_INDET.getDialog(
                    this).setText(R.string.logging_out).setOperationId(requestId).build());
            CloakOperations.startService(this, TAG_LOGOUT, requestId);
        } else {
            // Reached only in ADD_RECIPIENTS, since every other mode matches a branch above.
            ServiceProxyManager spm = ServiceProxyManager.getInstance(this);
            UserCredential uc = spm.getCredential();
            // local credential check
            if (uc != null && uc.getUserCertificate() != null) {
                initiateCloak(false, null);
            } else {
                LoginHelper h = new LoginHelper(this);
                h.autoLogin(true);
            }
        }
        // Always reports the menu event as handled.
        return true;
    }

    @OpHandler(TAG_LOGIN)
    public void handleLogin(Intent i) {
        dismissOperationDialog();
        // Status 0 means success, and a missing extra also reads as 0.
        int status = i.getIntExtra(CloakService.EX_STATUS, 0);
        if (status == 0) {
            // In CLOAK_PHOTO a successful login does not start the cloak here.
            if(mode != Mode.CLOAK_PHOTO) {
                initiateCloak(false, null);
            }
        } else {
            showErrorDialog(TAG_ERROR, status);
        }
    }

    @OpHandler(TAG_LOGOUT)
    public void handleLogout(Intent i) {
        // The logout status is not checked; login always opens, and a RESULT_OK under CODE_LOGIN
        // resumes the cloak.
        Intent iLogin = new Intent(this, LoginActivity.class);
        startActivityForResult(iLogin, CODE_LOGIN);
    }
    //=========================================================================
    // Cloak stage
    //=========================================================================
    void initiateCloak(boolean share, Uri previewUri) {
        logger.debug("Initiate cloak at mode={}, stage={}, share={}, previewUri={}",
                     mode, stage, share, previewUri);


        ArrayList<String> users;
        // Each mode takes recipients from its own source: the preview or name screen's list, or
        // only the newly picked IDs for ADD_RECIPIENTS.
        if (mode == Mode.CLOAK_PHOTO) {
            getSelectedUsers();
            users =
                mPreviewScreen.getRecipientList();
        } else if (mode == Mode.CLOAK_SHARE ||
                (mode == Mode.EXTERNAL_SHARE && account.equals(activeAccount))) {
            getSelectedUsers();
            users =
                mNameOwnerFragment.getRecipientList();
        } else if (mode == Mode.ADD_RECIPIENTS) {
            getSelectedUsers();
            users = addedUsers;
        } else {
            // An EXTERNAL_SHARE whose account differs from the active one cloaks with no
            // recipients.
            users = new ArrayList<String>();
        }

        String preview = null;
        logger.debug("mode: {}", mode);
        // A preview goes only with a photo cloak at NAME; an explicit previewUri wins over the
        // preview screen's own path.
        if (mode == Mode.CLOAK_PHOTO && stage == Stage.NAME) {
            if (previewUri != null) {
                preview = previewUri.getPath();
            } else {
                preview = mPreviewScreen.getPreviewPath();
            }
        }
        logger.info("Using preview path: {}", preview);
        logger.info("Users: {}", users);
        // CLOAK_SHARE always shares, whatever the share argument is.
        cloakFile(fileUri, fileName, preview, users,
              mode == Mode.CLOAK_SHARE || share);
    }

    void setFileName(String fileName) {
        this.fileName = fileName;
    }
    void setAccount(String account){this.account = account;}

    //=========================================================================
    // Error checking
    //=========================================================================

    @Override
    public void onCancel(DialogInterface dialog) {
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        OperationDialog odialog = getOperationDialog();
        // Only clicks from the current operation dialog are handled; others are ignored.
        if (odialog != null && odialog.getDialog() == dialog) {
            String tag = odialog.getStringTag();
            if (tag.equals(TAG_NO_LOGIN)) {
                dismissOperationDialog();
                Intent iLogin = new Intent(this, LoginActivity.class);
                startActivityForResult(iLogin, CODE_LOGIN);
                finish();
            } else if (tag.equals(TAG_NO_FACEBOOK)) {
                dismissOperationDialog();
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    final String appPackageName = "com.facebook.katana";
                    startActivity(new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + appPackageName)));
                }
            } else if (tag.equals(TAG_GET_EMAIL)) {
                dismissOperationDialog();
                logger.debug("adding new email recipient, mode {}", mode);
                String emailToAdd;
                // The keyboard is hidden for either button, before the entry is used.
                if (mode == Mode.CLOAK_PHOTO) {
                    if (mPreviewScreen != null)
                        mPreviewScreen.hideKeyboard();
                } else if (mode == Mode.EXTERNAL_SHARE || mode == Mode.CLOAK_SHARE) {
                    if (mNameOwnerFragment != null) {
                        mNameOwnerFragment.hideKeyboard();
                    }
                }
                // Only the positive button adds the entry, and the text is passed on as typed.
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    logger.debug("email entered {}", odialog.getText());
                    emailToAdd = odialog.getText();
                    if(mode == Mode.CLOAK_PHOTO) {
                            if (mPreviewScreen != null) {
                                mPreviewScreen.addEmail(emailToAdd);
                            }
                        }else if (mode == Mode.EXTERNAL_SHARE || mode == Mode.CLOAK_SHARE){
                        if (mNameOwnerFragment != null) {
                             mNameOwnerFragment.addEmail(emailToAdd);
                         }
                    }
                }
            } else {
                // Any other tag just closes its dialog.
                dismissOperationDialog();
            }
        }
    }

    public void addEmail() {
        // The entered address comes back through onClick under TAG_GET_EMAIL.
        DialogMode.MODE_TEXT.getDialog(this).setCancelable(true)
            .setPositiveButton(android.R.string.ok)
            .setNegativeButton(android.R.string.cancel)
            .setTitle(R.string.add_recipient)
            .setHint(R.string.enter_email_address)
            .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS)
            .show(this, TAG_GET_EMAIL);
    }

    //=========================================================================
    // Common ops
    //=========================================================================
    @OpHandler("cloak_file")
    public void handleCloak(Intent i) {
        dismissOperationDialog();
        // 0 means success; the SHARE flag and DEST path come back from the cloak request.
        int status = i.getIntExtra(CloakService.EX_STATUS, 0);
        boolean share = i.getBooleanExtra(CloakService.Params.Cloak.SHARE.name(), false);
        String path = i.getStringExtra(CloakService.Params.Cloak.DEST.name());
        String previewPath = i.getStringExtra(Constants.EX_PREVIEW_FILE);
        if (status != 0) {
            showErrorDialog(TAG_ERROR, status);
        } else {
            // For non-photo modes the cloaked file at DEST goes to a share chooser, and the
            // activity then finishes.
            if (share && mode != Mode.CLOAK_PHOTO) {
                logger.debug("Sending file after cloaking: {}", path);

                Intent si = new Intent(Intent.ACTION_SEND);
                si.putExtra(Intent.EXTRA_STREAM, FileUtils.getUri(new File(path)));
                si.setType("*/*");
                try {
                    startActivity(Intent.createChooser(si, getResources().getText(R.string.share)));
                } catch (ActivityNotFoundException e) {
                    // Can't find a suitable application to handle this.
                    showToast(R.string.no_suitable_application);
                }
            } else if (mode == Mode.EXTERNAL_SHARE) {
                // return to CloakFilesActivity
                startActivity(new Intent(this, CloakFilesActivity.class));
            } else if (mode == Mode.CLOAK_PHOTO && share) {
                // A shared photo moves to the upload screen with the service's preview file, and
                // the activity stays open.
                showUploadScreen(false, previewPath);
                return;
            }
            // Every other successful case ends the flow.
            finish();
        }
    }

    void cloakFile(Uri uri, String name, ArrayList<String> users, boolean share) {
        // Cloaks with no preview file.
        cloakFile(uri, name, null, users, share);
    }

    void cloakFile(Uri uri, String name, String previewPath, ArrayList<String> users, boolean share) {
    	if(mode == Mode.EXTERNAL_SHARE){
    		FlurryAgent.logEvent("ui_import_file");
    	}
        FlurryEvents.EventParams ep = new FlurryEvents.EventParams();
        // A null user list counts as 0 recipients.
        ep.addParam("num_recipients", String.valueOf(users == null ? 0 : users.size()));
        // E.g. a CLOAK_SHARE to 3 users logs "clk_cloak_share_file" with num_recipients "3", since
        // initiateCloak forces share in that mode; ADD_RECIPIENTS always logs
        // "clk_add_recipients".
        FlurryAgent.logEvent(mode == Mode.ADD_RECIPIENTS ? "clk_add_recipients" : share ? "clk_cloak_share_file" : "clk_cloak_file", ep.getParams());

        // show "Encrypting File" prompt
        Long requestId = getRequestId();
        showOperationDialog(TAG_CLOAK, DialogMode.MODE_PROG_INDET.getDialog(
                this).setText(R.string.encrypting_file).setOperationId(requestId).build());
        super.cloakFile(uri, name, previewPath, users, share, requestId);
    }

    //=========================================================================
    // Stages
    //=========================================================================
    void setStage(Stage s) {
        this.stage = s;
    }

    /**
     * Shows the upload screen.
     * @param first whether to add the screen rather than replace the current
     * one; only a replaced screen goes onto the back stack.
     * @param previewPath may be null, in which case the preview screen's
     * path is used if there is one.
     */
    void showUploadScreen(boolean first, String previewPath) {
        // Falls back to the preview screen's path; it stays null when there is no preview screen.
        if (previewPath == null && mPreviewScreen != null) {
            previewPath = mPreviewScreen.getPreviewPath();
        }
        logger.debug("Show upload using preview: {}", previewPath);

        // Set before the commit, so getSelectedUsers treats the flow as finished from here on.
        stage = Stage.UPLOAD;
        FragmentManager fm = getSupportFragmentManager();
        // A new fragment each call, so the arguments show the current name and preview.
        mUploadFragment = new UploadFragment();
        Bundle args = new Bundle();
        args.putString(Args.ARG_FILENAME.name(), this.fileName);
        args.putString(Args.ARG_PREVIEW.name(), previewPath);
        mUploadFragment.setArguments(args);
        FragmentTransaction ft = fm.beginTransaction();
        if (first) {
            ft.add(R.id.cloak_share_view_holder, mUploadFragment,
                    FRAG_UPLOAD);
        } else {
            ft.replace(R.id.cloak_share_view_holder, mUploadFragment,
                    FRAG_UPLOAD);
        }
        if (!first) {
            ft.addToBackStack("upload");
        }
        ft.commit();
    }

    void showPreviewScreen(boolean first) {
        // The preview screen always puts the flow back at the NAME stage.
        stage = Stage.NAME;
        FragmentManager fm = getSupportFragmentManager();
        // An existing instance is reused with its original arguments, so a later name or account
        // change does not reach them.
        if (mPreviewScreen == null) {
            mPreviewScreen = new CloakPhotoFragment();
            Bundle args = new Bundle();
            args.putString(Args.ARG_MODE.name(), mode.name());
            args.putString(Args.ARG_FILENAME.name(), this.fileName);
            args.putString(Args.ARG_PATH.name(), mFilePath);
            args.putParcelable(Args.ARG_URI.name(), fileUri);
            args.putString(Args.ARG_ACCOUNT.name(), account);
            args.putStringArrayList(Args.ARG_ACCOUNTS.name(), accounts);
            mPreviewScreen.setArguments(args);
        }
        FragmentTransaction ft = fm.beginTransaction();
        // Adding as first leaves no back stack entry; a replace is pushed as "preview".
        if (first) {
            ft.add(R.id.cloak_share_view_holder, mPreviewScreen,
                    FRAG_PREVIEW);
        } else {
            // Note that this action will destroy mPreviewScreen's view
            ft.replace(R.id.cloak_share_view_holder, mPreviewScreen,
                    FRAG_PREVIEW);
        }
        if (!first) {
            ft.addToBackStack("preview");
        }
        ft.commit();
    }

    void showNameOwnerScreen(boolean first) {
        FragmentManager fm = getSupportFragmentManager();
        // Add or replace depends on whether the fragment was just created; neither is put on the
        // back stack.
        boolean add = false;
        if (mNameOwnerFragment == null) {
            add = true;
            mNameOwnerFragment = new NameOwnerFragment();
            Bundle args = new Bundle();
            args.putString(Args.ARG_MODE.name(), mode.name());
            args.putString(Args.ARG_FILENAME.name(), this.fileName);
            args.putString(Args.ARG_PATH.name(), mFilePath);
            args.putParcelable(Args.ARG_URI.name(), fileUri);
            args.putString(Args.ARG_ACCOUNT.name(), this.account);
            args.putStringArrayList(Args.ARG_ACCOUNTS.name(), accounts);

            mNameOwnerFragment.setArguments(args);
        }
        FragmentTransaction ft = fm.beginTransaction();
        if (add) {
            ft.add(R.id.cloak_share_view_holder, mNameOwnerFragment,
                    FRAG_NAME_OWNER);
        } else {
            ft.replace(R.id.cloak_share_view_holder, mNameOwnerFragment,
                    FRAG_NAME_OWNER);
        }
        ft.commit();
    }


    void showRecipientsScreen(boolean first) {
        if (mRecipientsFragment == null) {
            mRecipientsFragment = (ContactMainFragment) ContactMainFragment.newInstance();
            // Existing recipients use the name as both id and name, and are excluded from the
            // picker.
            if (recipients != null) {
                Set<IdNamePair> idnp = new HashSet<>(recipients.size());
                for (String recip : recipients) {
                    idnp.add(new IdNamePair(recip, recip));
                }
                mRecipientsFragment.setExcludeUsers(idnp);
            }
            Bundle args = new Bundle();
            args.putString(Args.ARG_MODE.name(), mode.name());
            mRecipientsFragment.setArguments(args);
        }
        // Each showing starts with an empty selection, so a second pick does not carry the first
        // one over.
        mRecipientsFragment.clearSelected();
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (first) {
            ft.add(R.id.cloak_share_view_holder, mRecipientsFragment,
                    FRAG_RECIPIENTS);
        } else {
            ft.replace(R.id.cloak_share_view_holder, mRecipientsFragment,
                    FRAG_RECIPIENTS);
        }
        if (!first) {
            ft.addToBackStack("recip");
        }
        // Commits even after state has been saved, since this can run from the permission
        // callback; the transaction may then be lost if the activity is recreated.
        ft.commitAllowingStateLoss();
    }

    /**
     * Equality and hash use only id, so pairs with the same id but different names count as
     * duplicates in a HashSet.
     */
    public static class IdNamePair implements Parcelable {
        String id;
        String name;

        @Override
        public boolean equals(Object other) {
            // instanceof is already false for null, so the null test does not change the result.
            return other != null && other instanceof IdNamePair ? id.equals(
                ((IdNamePair) other).id) : false;
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        public IdNamePair(String uname, String fname) {
            this.id = uname;
            this.name = fname;
        }

        public IdNamePair(Parcel in) {
            // Reads in the same order writeToParcel writes: id, then name.
            id = in.readString();
            name = in.readString();
        }

        /**
         * So that Parcelable objects can be used directly
         */
        public static final Parcelable.Creator<IdNamePair> CREATOR = new Parcelable.Creator<IdNamePair>() {
            public IdNamePair createFromParcel(Parcel in) {
                return new IdNamePair(in);
            }

            public IdNamePair[] newArray(int size) {
                return new IdNamePair[size];
            }
        };

        @Override
        public int describeContents() {
            // No file descriptors are written into the parcel.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int reloadFlags) {
            dest.writeString(id);
            dest.writeString(name);
        }
    }

    /**
     * ContactMainFragment implements this, since the recipients fragment is assigned to it in
     * getSelectedUsers.
     */
    public interface Selector {
        public Set<IdNamePair> getSelected();
        /**
         * showRecipientsScreen passes existing recipients here so that they cannot be picked
         * again.
         */
        public void setExcludeUsers(Set<IdNamePair> users);
    }
}
