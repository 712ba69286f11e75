/*
 * Drives one screen in three modes read from the intent: create a certificate (the default), back
 * it up, or recover it, with Belvivik storage, Dropbox and Box as locations. Clicks toggle the
 * mBelvivik, mDropbox and mBox flags; Dropbox is linked through a DropboxAPI session whose tokens
 * live in the user's shared preferences, and Box through BoxSessionHelper. The chosen action shows
 * a progress dialog and starts a CloakService operation under a request id. The @OpHandler methods
 * receive its status and then show an error or auth-code dialog, chain into backup, or finish.
 * Buttons on those dialogs return through onClick(DialogInterface), which dispatches on the tag of
 * the current operation dialog.
 */
package com.belvivik.cloak.ui;

import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.belvivik.cloak.CloakOperations;
import com.belvivik.cloak.CloakService;
import com.belvivik.cloak.R;
import com.belvivik.cloak.utils.CloakStatus;
import com.belvivik.cloak.utils.FlurryEvents;
import com.belvivik.cloak.utils.UserPreferences;
import com.belvivik.ui.OpHandler;
import com.belvivik.ui.OperationDialog;
import com.belvivik.ui.oauth.BoxSessionHelper;
import com.belvivik.ui.util.Constants;
import com.belvivik.util.StatusCode;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.client.util.CommonAuthenticator;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AccessTokenPair;
import com.dropbox.client2.session.AppKeyPair;
import com.dropbox.client2.session.TokenPair;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;
import java.util.List;

/**
 * Activity that lets the user select where the certificate is created, backed up or recovered from.
 */
public class CertificateActivity extends CloakActivity implements View.OnClickListener {

	/**
	 * Boolean intent extras that choose the mode; with neither set the screen creates a
	 * certificate.
	 */
	public static final String EX_RECOVER = "recover";
	public static final String EX_BACKUP = "backup";
	/**
	 * Bundle keys for the selection flags saved in onSaveInstanceState.
	 */
	private static final String BELVIVIK = "belvivik";
	private static final String DB = "db";
	private static final String BOX = "box";
	/**
	 * Tags for the operation dialog being shown, which onClick(DialogInterface) compares to decide
	 * what a button press means.
	 */
	private static final String TAG_ERROR = "err_dialog";
	private static final String TAG_DROPBOX_ERROR = "err_dropbox_dialog";
	private static final String TAG_MFA = "mfa_dialog";
	private static final String BACKUP_DROPBOX = "backup_dropbox";
	private static final String BACKUP_BOX = "backup_box";
	private static final String TAG_CREATING = "creating_certificate";
	private static final String TAG_UPLOADING = "uploading_certificate";
	private static final String TAG_BOX_ERROR = "err_box_dialog";
	private static final int BOX_AUTHENTICATE_REQUEST = 0;
	private static final String TAG_RECOVERING = "recovering_cert";
	public static final String TAG = CertificateActivity.class
			.getSimpleName();
	/**
	 * Mode flags set from the intent; when both are false the screen is in create mode.
	 */
	boolean mRecover = false;
	boolean mBackup = false;
	boolean mBox = false;
	/**
	 * Current location choices; mBelvivik only has a view to show it in create mode.
	 */
	boolean mBelvivik = true;
	boolean mDropbox = false;
	/**
	 * Set by the backup handlers when that target reports success, then compared with mDropbox and
	 * mBox to tell whether every chosen target is done.
	 */
	boolean mDropboxBackedup = false;
	boolean mBoxBackedup = false;
	public static final String USER = "user";

	/**
	 * Names the preferences file that holds this user's Dropbox tokens.
	 */
	String mUsername;

	/**
	 * Built in onCreate before onResume runs, so onResume and toggleDropbox can use its session.
	 */
	DropboxAPI<AndroidAuthSession> mApi;

	View defaultStorageView;
	View otherStorageView;
	TextView tvSelectText;
	TextView tvDefaultSelectText;
	ImageView btBelvivik;
	ImageView btDropbox;
	ImageView btBox;
	Button btYes;
	Button btNo;
	Button btCancel;
	Button btOtherBackup;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		if(intent!=null){
			mUsername = intent.getStringExtra(USER);
			mRecover = intent.getBooleanExtra(EX_RECOVER, false);
			mBackup = intent.getBooleanExtra(EX_BACKUP, false);			
		}
		
		// The backup layout has no Belvivik, Yes, No or Cancel views. setupWidgets looks those up
		// only in create mode, so btBelvivik, btYes, btNo and btCancel stay null when recovering or
		// backing up.
		setContentView(mRecover||mBackup?R.layout.cert_backup:R.layout.cert_location);
		
		if(mRecover){
			setTitle(R.string.certificate_recovery);			
		}else if(mBackup){
			setTitle(R.string.certificate_backup);	
		}else{
			setTitle(R.string.create_certificate);			
		}
		
		// The up button is shown only in backup mode.
		if(getSupportActionBar()!=null)
			getSupportActionBar().setDisplayHomeAsUpEnabled(mBackup);

		// Runs before dbBuildSession so that mUsername is known and stored Dropbox tokens can be
		// found.
		restoreState(savedInstanceState);
		
		// In create mode this ends with showOtherStorage(false), which clears the mBox and
		// mDropbox values just restored; onRestoreInstanceState puts them back afterwards.
		setupWidgets();
		
		//initialize dropbox storage
        AndroidAuthSession session = dbBuildSession();
        mApi = new DropboxAPI<AndroidAuthSession>(session);
        
		// May call finish(), leaving the activity to close straight away.
		dbCheckAppKeySetup();
		
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedState) {
		super.onRestoreInstanceState(savedState);
		restoreState(savedState);
		// showOtherStorage always clears mBox and mDropbox, so they are held and put back around
		// it; passing !mBelvivik reopens the panel the user had, e.g. a restored mBelvivik of
		// false shows the other-storage panel again.
		if(!mRecover && !mBackup){
			boolean box = mBox;
			boolean dropbox = mDropbox;
			showOtherStorage(!mBelvivik);
			mBox = box;
			mDropbox = dropbox;
		}
		// Runs in every mode, redrawing both cloud icons from the restored flags.
		btBox.setImageResource(mBox?R.drawable.box_true:R.drawable.box_false);
		btDropbox.setImageResource(mDropbox?R.drawable.db_true:R.drawable.db_false);
	}

	/**
	 * Rebuilds the selection flags from a saved bundle. The defaults match the field initialisers,
	 * with Belvivik on and the rest off. A username from neither the intent nor the bundle falls
	 * back to getCurrentUsername.
	 */
	private void restoreState(Bundle savedState) {
		// A null bundle, as on first launch, keeps the intent and field values.
		if(savedState!=null){
			
			if(savedState.containsKey(USER)){
				mUsername = savedState.getString(USER);
			}
			
			mDropbox = savedState.getBoolean(DB, false);
			mBox = savedState.getBoolean(BOX, false);
			mBelvivik = savedState.getBoolean(BELVIVIK, true);
			
			mDropboxBackedup = savedState.getBoolean(BACKUP_DROPBOX, false);
			mBoxBackedup = savedState.getBoolean(BACKUP_BOX, false);
		}
		
		if(TextUtils.isEmpty(mUsername))
			mUsername = getCurrentUsername();
		
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(USER, mUsername);
		outState.putBoolean(DB, mDropbox);
		outState.putBoolean(BOX, mBox);
		outState.putBoolean(BELVIVIK, mBelvivik);
		outState.putBoolean(BACKUP_DROPBOX, mDropboxBackedup);
		outState.putBoolean(BACKUP_BOX, mBoxBackedup);
	}

	@SuppressWarnings("deprecation")
	@Override
	protected void onResume() {
        super.onResume();
        // toggleDropbox's startAuthentication leaves this activity; when the Dropbox screen
        // returns here, authenticationSuccessful reports whether the user linked an account.
        AndroidAuthSession session = mApi.getSession();

        // The next part must be inserted in the onResume() method of the
        // activity from which session.startAuthentication() was called, so
        // that Dropbox authentication completes properly.
        if (session.authenticationSuccessful()) {
            try {
                // Mandatory call to complete the auth
                session.finishAuthentication();

                // Store it locally in our app for later use
                TokenPair tokens = session.getAccessTokenPair();
                // A null token pair leaves Dropbox deselected rather than storing empty keys.
                if(tokens!=null){
                	dbStoreKeys(tokens.key, tokens.secret);
                	dbSetLoggedIn(true);
                }else{
                	dbSetLoggedIn(false);
                }
                
            } catch (IllegalStateException e) {
                // A failed finish only shows a toast and leaves the Dropbox selection unchanged.
                showToast("Couldn't authenticate with Dropbox:" + e.getLocalizedMessage());
                Log.i(TAG, "Error authenticating", e);
            }
        }
    }
    
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    }
    
	/**
	 * Updates the selection flag and its icon together; the same path deselects when passed false.
	 */
	private void dbSetLoggedIn(boolean loggedIn) {
    	mDropbox = loggedIn;
    	btDropbox.setImageResource(mDropbox?R.drawable.db_true:R.drawable.db_false);
    }

	/**
     * Checks that the Dropbox app key and secret are set and that the manifest
     * handles the Dropbox auth URL scheme; finishes the activity otherwise.
     */
    private void dbCheckAppKeySetup() {
        // Check to make sure that we have a valid app key
        if (UserPreferences.Dropbox.getAppKey().startsWith("CHANGE") ||
                UserPreferences.Dropbox.getAppSecret().startsWith("CHANGE"))
        {
        	showToast("You must apply for an app key and secret from developers.dropbox.com, and add them to the DBRoulette ap before trying it.");
            finish();
            return;
        }

        // Check if the app has set up its manifest properly.
        Intent testIntent = new Intent(Intent.ACTION_VIEW);
        String scheme = "db-" + UserPreferences.Dropbox.getAppKey();
        String uri = scheme + "://1/test";
        testIntent.setData(Uri.parse(uri));
        PackageManager pm = getPackageManager();
        if (pm.queryIntentActivities(testIntent, 0).isEmpty()) {
        	showToast("URL scheme in your app's " +
                    "manifest is not set up correctly. You should have a " +
                    "com.dropbox.client2.android.AuthActivity with the " +
                    "scheme: " + scheme);
            finish();
        }
    }
	

    /**
     * Returns the stored Dropbox access key and secret of the current user,
     * or null if they are not stored.
     */
    private String[] dbGetKeys() {
        SharedPreferences prefs;
        String[] ret = null;
        // With no username no preferences file is read and null is returned, so dbBuildSession
        // makes an unlinked session.
        if(!TextUtils.isEmpty(mUsername)){
	        prefs = getSharedPreferences(UserPreferences.getPrefsName(mUsername), Context.MODE_PRIVATE);
	        String key = prefs.getString("DB_ACCESS_KEY", null);
	        String secret = prefs.getString("DB_ACCESS_SECRET", null);
	        // Both values must be present; one alone counts as not stored.
	        if (key != null && secret != null) {
	        	ret = new String[2];
	        	ret[0] = key;
	        	ret[1] = secret;
	        }
        }
        return ret;
    }


    /**
     * Stores the Dropbox access key and secret in the current user's preferences.
     */
    private void dbStoreKeys(String key, String secret) {
        // Save the access key for later
    	if(!TextUtils.isEmpty(mUsername)){
	        SharedPreferences prefs = getSharedPreferences(UserPreferences.getPrefsName(mUsername), Context.MODE_PRIVATE);
	        SharedPreferences.Editor edit = prefs.edit();
	        edit.putString("DB_ACCESS_KEY", key);
	        edit.putString("DB_ACCESS_SECRET", secret);
	        // apply writes the preferences in the background, without waiting.
	        edit.apply();
    	}
    }
    
    /**
     * Builds a session linked with stored tokens when dbGetKeys finds them, or an unlinked one
     * that toggleDropbox must authenticate before use.
     */
    private AndroidAuthSession dbBuildSession() {
        AppKeyPair appKeyPair = new AppKeyPair(UserPreferences.Dropbox.getAppKey(), UserPreferences.Dropbox.getAppSecret());
        AndroidAuthSession session;

        String[] stored = dbGetKeys();
        if (stored != null) {
            AccessTokenPair accessToken = new AccessTokenPair(stored[0], stored[1]);
            session = new AndroidAuthSession(appKeyPair, UserPreferences.Dropbox.ACCESS_TYPE, accessToken);
        } else {
            session = new AndroidAuthSession(appKeyPair, UserPreferences.Dropbox.ACCESS_TYPE);
        }

        return session;
    }
    
    private void startBoxAuth(){
    	// mBox is only set in these callbacks, so Box stays deselected until login reports
    	// success.
    	BoxSessionHelper.getInstance(this).login(new BoxSessionHelper.SimpleAuthListener(this){
    		@Override
    		public void onSuccess() {
    			onBoxAuthenticated(true);
    		}
    		@Override
    		public void onFailure(Exception ex) {
    			logger.warn("Failed to authenticate user on box.", ex);
    			onBoxAuthenticated(false);    			
    		}
		});
    }
    
    /**
     * The flag is set on the calling thread, while the icon change is posted with runOnUiThread so
     * it runs on the UI thread whichever thread the login listener calls back on.
     */
    private void onBoxAuthenticated(boolean auth){
    	mBox = auth;
    	runOnUiThread(new Runnable(){
			@Override
			public void run() {
		    	btBox.setImageResource(mBox?R.drawable.box_true:R.drawable.box_false);				
			}
    	});
    }
    
	/**
	 * Acts only in create mode. true swaps to the Dropbox/Box panel and drops Belvivik, false
	 * returns to the default panel; either way both cloud choices are cleared, so switching panels
	 * always starts with no cloud selected.
	 */
	private void showOtherStorage(Boolean show) {
		
		if(!mRecover && !mBackup){
			if(show){
				mBelvivik = false;
				defaultStorageView.setVisibility(View.GONE);
				otherStorageView.setVisibility(View.VISIBLE);
			}else{
				mBelvivik = true;
				defaultStorageView.setVisibility(View.VISIBLE);
				otherStorageView.setVisibility(View.GONE);
			}
			
			mBox = false;
			mDropbox = false;
			
			btBelvivik.setImageResource(mBelvivik?R.drawable.belvivik_storage_enabled:R.drawable.belvivik_storage_disabled);
			btBox.setImageResource(mBox?R.drawable.box_true:R.drawable.box_false);
			btDropbox.setImageResource(mDropbox?R.drawable.db_true:R.drawable.db_false);
		}
	}

	/**
	 * Finds views and wires listeners. The Belvivik, Yes, No and Cancel buttons and the two panels
	 * are looked up only in create mode; the Box, Dropbox and select-text views are looked up in
	 * every mode.
	 */
	private void setupWidgets() {
		
		if(!mRecover && !mBackup){
			defaultStorageView = findViewById(R.id.defaultStorageView);
			otherStorageView = findViewById(R.id.otherStorageView);
			
			//find text views
			tvDefaultSelectText = (TextView)findViewById(R.id.default_location_text); 
			
			//get belvivik button
			btBelvivik = (ImageView)findViewById(R.id.bt_belvivik);
			btYes = (Button)findViewById(R.id.bt_yes);
			btNo = (Button)findViewById(R.id.bt_no);
			
			btCancel = (Button)findViewById(R.id.bt_cancel);
			
		}
		
		//find views
		tvSelectText = (TextView)findViewById(R.id.select_location_text);
		btBox = (ImageView)findViewById(R.id.bt_box);
		btDropbox = (ImageView)findViewById(R.id.bt_dropbox);
		
		//values
    	btBox.setImageResource(mBox?R.drawable.box_true:R.drawable.box_false);
    	btDropbox.setImageResource(mDropbox?R.drawable.db_true:R.drawable.db_false);
		
		btOtherBackup = (Button)findViewById(R.id.bt_other_backup);		
		
		//set listeners
		btBox.setOnClickListener(this);
		btDropbox.setOnClickListener(this);
		

		// bt_other_backup may be absent from the loaded layout, so every use is guarded.
		if(btOtherBackup!=null)
			btOtherBackup.setOnClickListener(this);
		
		if(!mRecover && !mBackup){
			btBelvivik.setImageResource(mBelvivik?R.drawable.belvivik_storage_enabled:R.drawable.belvivik_storage_disabled);
			btBelvivik.setOnClickListener(this);
			btYes.setOnClickListener(this);
			btNo.setOnClickListener(this);
			btCancel.setOnClickListener(this);
			
			//show default storage and hide the 3rd party storage options.
			showOtherStorage(false);
		}else{
			//in case of recovery or backup we show drop box and box only.
			showOtherStorage(true);				
		}
		
		// Recovery and backup change only the text of the shared button; create mode keeps the
		// layout text.
		if(mRecover){
			tvSelectText.setText(R.string.select_1cert_store_location);
			if(btOtherBackup!=null)
				btOtherBackup.setText(R.string.recover_certificate);
		}else if(mBackup){
			if(btOtherBackup!=null)
				btOtherBackup.setText(R.string.other_backup);			
		}
	}
	
	/**
	 * Takes a new request id, shows an indeterminate progress dialog under the given tag with that
	 * id, and returns the id for the service call started next.
	 */
	private Long createWaitDialog(String tag, String message) {
		Long requestId = getRequestId();
		OperationDialog waitDialog = OperationDialog.DialogMode.MODE_PROG_INDET.getDialog(this)
				.setOperationId(requestId)
				.setText(message)
				.build();
		showOperationDialog(tag, waitDialog);
		return requestId;		
	}

	/**
	 * Routes the create result: status 100028 opens the auth-code dialog, any other non-zero
	 * status shows an error, and success continues to backup when a cloud was chosen, otherwise
	 * leaves the screen.
	 */
	private void afterCreateCert(int result) {
		dismissOperationDialog();
		
		// The positive button of this dialog leads to continueCreateCert, which retries creation
		// with the entered code.
		if(result == 100028){
			showOperationDialog(TAG_MFA, OperationDialog.DialogMode.MODE_TEXT.getDialog(this)
					.setTitle(R.string.enter_auth_code)
					.setHint(R.string.hint_auth_code)
					.setPositiveButton(android.R.string.ok)
					.setNegativeButton(android.R.string.cancel)
					.build());
		}else if(result!=0){
			showOperationDialog(TAG_ERROR, OperationDialog.DialogMode.MODE_ALERT.getDialog(this)
					.setTitle(R.string.error)
					.setText(getString(R.string.error_creating_cert)+StatusCode.toString(result))
					.setNeutralButton(android.R.string.ok)
					.build());
		}else if(mDropbox || mBox){
			
			//if user chose either dropbox or box then start backup.
			startCertBackup();
		}else{
			
			//if user does not choose backup then show cloak files.
			if(!mRecover && mBackup){
				// Registers the sync account and adds a periodic sync on the StubProvider
				// authority every 600 seconds, i.e. every ten minutes.
				mAccount = createSyncAccount(this);
				ContentResolver.setSyncAutomatically(mAccount, "com.belvivik.cloak.db.StubProvider", true);
				ContentResolver.addPeriodicSync(mAccount, "com.belvivik.cloak.db.StubProvider", new Bundle(), 600L);

				finish();				
			}else{
				startActivity(new Intent(this, CloakFilesActivity.class));
				finish();
			}
		}

	}

	@OpHandler("create_certificate")
	public void handleCreateCert(Intent intent) {
		// A missing status extra reads as 0, which afterCreateCert treats as success.
		int result = intent.getIntExtra(Constants.EX_STATUS, 0);
		
		logger.debug("Create cert finished with status: {}",
				StatusCode.toString(result));		
		
		dismissOperationDialog();

		afterCreateCert(result);
	}    
	
	/**
	 * The handler key must match the operation name used in startCertRecovery exactly, spelling
	 * included.
	 */
	@OpHandler("recover_certificat")
	public void handleRecovery(Intent intent) {
		int result = intent.getIntExtra(Constants.EX_STATUS, 0);
		dismissOperationDialog();

		if(result!=0){
			// Recovery errors are formatted with CloakStatus, while create errors use StatusCode.
			String msg = CloakStatus.toString(result);
			showOperationDialog(TAG_ERROR, OperationDialog.DialogMode.MODE_ALERT
					.getDialog(this).setTitle(R.string.error)
					.setText(getString(R.string.error_backup) + msg)
					.setNeutralButton(android.R.string.ok).build());
		}else{
			//set up sync and navigate to cloak files screen
			mAccount = createSyncAccount(this);
			ContentResolver.setSyncAutomatically(mAccount, "com.belvivik.cloak.db.StubProvider", true);
			ContentResolver.addPeriodicSync(mAccount, "com.belvivik.cloak.db.StubProvider", new Bundle(), 600L);

			startActivity(new Intent(this, CloakFilesActivity.class));
			finish();
		}
	}	
	
	/**
	 * Start create certificate.
	 */
	private void startCreateCert() {
		//get the locations
		List<String> storeLocViews = new ArrayList<String>(3);
		// Names are added in a fixed order; e.g. Belvivik and Box chosen gives ["belvivik", "box"]
		// for the analytics event.
		if(mBelvivik)
			storeLocViews.add("belvivik");
		if(mDropbox)
			storeLocViews.add("dropbox");
		if(mBox)
			storeLocViews.add("box");
		
		//if user does not choose atleast one location. then show error
		if(storeLocViews.isEmpty()){
			showToast(R.string.select_atleast_1backup_location);
		}else{	
			// The same id goes on the progress dialog and the service intent.
			Long requestId = getRequestId();
			//log flurry event
			FlurryAgent.logEvent("evt_create_cert", new FlurryEvents.EventParams()
				.addArray("storage_location", storeLocViews.toArray(new String[0]))
				.getParams());
			
			showOperationDialog(TAG_CREATING, OperationDialog.DialogMode
					.MODE_PROG_INDET.getDialog(this)
					.setText(R.string.creating_certificate)
					.setOperationId(requestId)
					.build());
			
			//start create certificate operation
			Intent intent = CloakOperations.createIntent(
					this, "create_certificate",
					requestId);
			// Each location is sent as its own boolean extra, keyed by the enum constant's name.
			intent.putExtra(CloakService.Params.CreateCert.STORE_WITH_BELVIVIK.name(), mBelvivik);
			intent.putExtra(CloakService.Params.CreateCert.STORE_WITH_DROPBOX.name(), mDropbox);
			intent.putExtra(CloakService.Params.CreateCert.STORE_WITH_BOX.name(), mBox);
			startService(intent);
		}
	}
	
	/**
	 * Starts recover certification process.
	 */
	private void startCertRecovery(){
		//start recovery
		if(!mDropbox && !mBox){
			showToast(R.string.select_at_least_1_recovery_source);
		}else{

			// The check above guarantees at least one source, so the array of size 2 for both or 1
			// otherwise is filled exactly; in recover mode the toggles keep only one source
			// selected.
			Long requestId = getRequestId();
			
			//log flurry event
			String[] strs = new String[(mDropbox&&mBox)?2:1];
			int i=0;
			if(mDropbox)
				strs[i++] = "dropbox";
			if(mBox)
				strs[i++] = "box";
			FlurryAgent.logEvent("evt_recover_cert", new FlurryEvents.EventParams()
				.addArray("storage_location", strs)
				.getParams());

			//show progress dialog
			showOperationDialog(TAG_RECOVERING, OperationDialog.DialogMode.MODE_PROG_INDET
					.getDialog(this)
					.setText(R.string.recovering_certificate)
					.setOperationId(requestId)
					.build());
			
			//start recover operation
			Intent intent = CloakOperations.createIntent(
					this, "recover_certificat",
					requestId);
			
			// Both flags are sent even when false, so the service sees an explicit choice for each
			// source.
			intent.putExtra(CloakService.Params.RecoverCert.DROPBOX.name(), mDropbox);
			intent.putExtra(CloakService.Params.RecoverCert.BOX.name(), mBox);
			startService(intent);
		}
	}
	
	/**
	 * backup certificate based on the user selection.
	 */
	private void startCertBackup(){
		//show wait dialog while backing up
		Long requestId = createWaitDialog(TAG_UPLOADING, getString(R.string.backing_up_cert));
		
		//log flurry event
		String[] strs = new String[(mDropbox&&mBox)?2:1];
		// Both callers reach here only with mDropbox or mBox set, so the array size, 2 for both
		// and 1 otherwise, matches the names written.
		int i=0;
		if(mDropbox)
			strs[i++] = "dropbox";
		if(mBox)
			strs[i++] = "box";
		FlurryAgent.logEvent("evt_backup_key", new FlurryEvents.EventParams()
				.addArray("storage_location", strs)
				.getParams());
		
		//backup to dropbox
		if(mDropbox){
			// Both uploads share one request id and one wait dialog; the two backup handlers
			// decide together when to dismiss it and finish.
			CloakOperations.startService(this, BACKUP_DROPBOX, requestId);
		}
		
		//backup to box
		if(mBox){
			CloakOperations.startService(this, BACKUP_BOX, requestId);
		}
	}
	
	/**
	 * Applies the code typed into the auth-code dialog and restarts certificate creation.
	 */
	private void continueCreateCert(OperationDialog odialog){
		UserCredential uc = ServiceProxyManager.getInstance(this).getCredential();
		String text = odialog.getText();
		dismissOperationDialog();
		
		// Only a non-empty all-digit entry is accepted; e.g. "123456" is parsed and set on the
		// authenticator for the stored credential, while "12a4" or empty only shows a toast and
		// does not retry.
		if(!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)){
			Long mfacode = Long.parseLong(text);		
			CommonAuthenticator.getInstance(this, uc.userName, uc.password)
				.setMfaCode(mfacode);
			// Starts a fresh create request with a new request id.
			startCreateCert();
		}else{
			showMfaInvalidToast();
		}
	}
	
	private void showMfaInvalidToast(){
		showToast(R.string.mfa_must_be_number);
	}
	
	/**
	 * Marks Dropbox done on success, and closes the dialog and leaves the screen only when Box is
	 * also settled.
	 */
	@OpHandler(BACKUP_DROPBOX)
	public void handleDropboxBackup(Intent intent) {
		final int result = intent.getIntExtra(Constants.EX_STATUS, 0);
		OperationDialog odialog = getOperationDialog();
		
		if(result==0){
			mDropboxBackedup = true;			
			if(odialog!=null){
				synchronized (odialog) {
					//if not backing up on box dismiss the dialog
					if(mBox==mBoxBackedup){
						dismissOperationDialog();
					}
				}
			}
			
			//if backup on box is not completed yet don't finish activity.
			if(mBox==mBoxBackedup){
				// In backup mode the activity only finishes; in the other modes it opens the files
				// screen first.
				if(!mBackup){
					startActivity(new Intent(this, CloakFilesActivity.class));
				}
				showToast(getString(R.string.certificate_backup_succeeded));
				finish();				
			}
		}else{
			//failure
			dismissOperationDialog();
			// The error text from the service is appended to the message and shown in a dialog
			// offering retry.
			String msg = intent.getStringExtra(CloakService.EX_ERR_MSG);
			showBackupError(TAG_DROPBOX_ERROR, msg);
		}
	}
	
	/**
	 * Shows Retry and Cancel in every mode; Continue, which onClick(DialogInterface) sends to the
	 * files screen, is added only outside backup mode.
	 */
	private void showBackupError(String errorTag, String msg){
		OperationDialog.Builder builder = OperationDialog.DialogMode.MODE_ALERT.getDialog(this)
				.setTitle(R.string.error)
				.setText(getString(R.string.error_backup) + msg)
				.setPositiveButton(R.string.retry);
		
		if(!mBackup){
			builder.setNeutralButton(R.string.str_continue);
		}
		
		showOperationDialog(errorTag, builder
				.setNegativeButton(android.R.string.cancel)
				.build());		
	}

	/**
	 * Mirror of handleDropboxBackup with the roles of Dropbox and Box swapped.
	 */
	@OpHandler(BACKUP_BOX)
	public void handleBoxBackup(Intent intent) {
		final int result = intent.getIntExtra(Constants.EX_STATUS, 0);
		OperationDialog odialog = getOperationDialog();
		
		if(result==0){
			mBoxBackedup = true;
			if(odialog!=null){
				synchronized (odialog) {
					//if not backing up on dropbox dismiss the dialog
					if(mDropbox==mDropboxBackedup){
						dismissOperationDialog();
					}
				}
			}
			
			//if backup on dropbox is not completed yet don't finish activity.
			if(mDropbox==mDropboxBackedup){
				if(!mBackup){
					startActivity(new Intent(this, CloakFilesActivity.class));
				}
				showToast(getString(R.string.certificate_backup_succeeded));
				finish();				
			}
		}else{
			//failure
			dismissOperationDialog();
			String msg = intent.getStringExtra(CloakService.EX_ERR_MSG);
			showBackupError(TAG_BOX_ERROR, msg);
		}
	}	
	
	/**
	 * The Yes button and the other-backup button share one path that acts by mode; No opens the
	 * cloud panel and Cancel returns to default storage.
	 */
	@Override
	public void onClick(View v) {
		switch(v.getId()){
		case R.id.bt_dropbox:
			toggleDropbox();
			break;
		case R.id.bt_box:
			toggleBox();
			break;
		case R.id.bt_other_backup:
		case R.id.bt_yes:
			if(mRecover){
				//start recovery
				startCertRecovery();
			}else if(mBackup){
				//if user does not choose atleast one location. then show error
				if(!mDropbox && !mBox){
					showToast(R.string.select_atleast_1backup_location);
				}else{	
					startCertBackup();
				}
			}else{
				startCreateCert();
			}
			break;
		case R.id.bt_belvivik:
			toggleBelvivik();
			break;
		case R.id.bt_no:
			showOtherStorage(true);
			break;
		case R.id.bt_cancel:
			showOtherStorage(false);
			break;
		}
	}

	/**
	 * Flips only the Belvivik choice and its icon, leaving the cloud choices as they are.
	 */
	private void toggleBelvivik() {
		mBelvivik = !mBelvivik;
		btBelvivik.setImageResource(mBelvivik?R.drawable.belvivik_storage_enabled:R.drawable.belvivik_storage_disabled);
	}

	/**
	 * Selecting Box starts a login and waits for its callback; in recover mode Dropbox is dropped
	 * at once so only one source stays selected. Deselecting goes through the same callback path
	 * with false.
	 */
	private void toggleBox() {
    	if(!mBox){
    		startBoxAuth();
	    	if(mRecover){
	    		//only one recovery source can be selected at a time.
	    		dbSetLoggedIn(false);
	    	}
    	}else{
    		onBoxAuthenticated(false);
    	}
	}
	
	/**
	 * Deselecting is immediate. Selecting in recover mode first drops Box, then either selects at
	 * once when the session is already linked with stored tokens or starts Dropbox authentication,
	 * whose result arrives in onResume.
	 */
	private void toggleDropbox() {
    	if(mDropbox){
	    	dbSetLoggedIn(false);
    	}else{
	    	if(mRecover){
	    		//only one recovery source can be selected at a time.
	    		onBoxAuthenticated(false);
	    	}    		
	    	if(mApi.getSession().isLinked()){
	    		dbSetLoggedIn(true);    			
	    	}else{
	    		mApi.getSession().startAuthentication(this);
	    	}
    	}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
	}

	/**
	 * Handles buttons on the operation dialogs, acting only when the clicked dialog is the current
	 * operation dialog, so clicks from a replaced dialog are ignored.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		OperationDialog odialog = getOperationDialog();
		
		if(odialog!=null && odialog.getDialog()==dialog){
			String tag = odialog.getStringTag();
			
			if(tag.equals(TAG_DROPBOX_ERROR)){
				dismissOperationDialog();
				// Continue goes to the files screen even if the other target has not finished;
				// Retry starts only this provider again under a fresh request id and wait dialog;
				// Cancel just closes the dialog.
				if(which==DialogInterface.BUTTON_NEUTRAL){
					startActivity(new Intent(this, CloakFilesActivity.class));
					finish();
				}else if(which==DialogInterface.BUTTON_POSITIVE){
					Long reqId = createWaitDialog(TAG_UPLOADING, getString(R.string.backing_up_cert));
					CloakOperations.startService(this, BACKUP_DROPBOX, reqId);
				}
			}else if(tag.equals(TAG_BOX_ERROR)){
				dismissOperationDialog();
				if(which==DialogInterface.BUTTON_NEUTRAL){
					startActivity(new Intent(this, CloakFilesActivity.class));
					finish();
				}else if(which==DialogInterface.BUTTON_POSITIVE){
					Long reqId = createWaitDialog(TAG_UPLOADING, getString(R.string.backing_up_cert));
					CloakOperations.startService(this, BACKUP_BOX, reqId);
				}
			}else if(tag.equals(TAG_MFA)){
				// Only the positive button submits the code; any other button closes the dialog
				// without creating a certificate.
				if(which==DialogInterface.BUTTON_POSITIVE){
					continueCreateCert(odialog);
				}else{
					dismissOperationDialog();
				}
			}
		}
	}
}
