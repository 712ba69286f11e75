/*
 * Runs the main file screen: it checks sign-in, lets the user pick or photograph a file to cloak
 * or pick one to uncloak, and hands that work to a background service through CloakOperations and
 * the superclass. Results from the service come back to the methods annotated with @OpHandler,
 * which use the same operation names that are passed when the work is started. Dialogs are tagged
 * with Tags names, and onClick and onCancel use those tags to choose what a button does. Two
 * cursor loaders count sent and received messages for the fragment's badges. mUncloakPath is
 * shared by the import, uncloak and delete paths and is carried across recreation. Loaders and
 * intent imports start only after sign-in succeeds.
 */
package com.belvivik.cloak.ui;

import android.Manifest;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.belvivik.cloak.CloakOperations;
import com.belvivik.cloak.CloakService;
import com.belvivik.cloak.R;
import com.belvivik.cloak.db.AppFile;
import com.belvivik.cloak.utils.CloakUtils;
import com.belvivik.cloak.utils.FlurryEvents;
import com.belvivik.cloak.utils.LoginHelper;
import com.belvivik.db.tables.DbMessageInfo;
import com.belvivik.db.tables.UserProfile;
import com.belvivik.enumeration.MessageStatus;
import com.belvivik.ui.OpHandler;
import com.belvivik.ui.OperationDialog;
import com.belvivik.ui.util.Constants;
import com.belvivik.util.DocumentTypeHelper;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.UserCredential;
import com.flurry.android.FlurryAgent;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

public class CloakFilesActivity extends CloakActivity implements View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Created only on a fresh start in onCreate; after recreation it stays null until
	 * setMainFragment supplies one, so every use checks it for null.
	 */
	private CloakFilesFragment mainFragment = null;
	
	private UserCredential userCredentials;
	private LoginHelper loginHelper;
	/**
	 * Carried across recreation by onSaveInstanceState and onRestoreInstanceState, passed back
	 * into loginHelper.showSigninDialog, and cleared once handleLogin runs.
	 */
	private Long signinRequestId;
	/**
	 * Read by onCreateLoader, so it is set to true before initLoaders is called in both
	 * checkStartLogin and handleLogin.
	 */
	private boolean signedIn;
	
	private static final int PERMISSIONS_REQUEST_CAMERA = 1;
	
	/**
	 * Camera output target created in takePhoto; saved with the instance state so the result for
	 * request 410 can still find the file after recreation.
	 */
	private File imageFile = null;
	/**
	 * Holds the import state for each Uri: null while an import is started or after one returned
	 * no path, the uncloaked file path after success, or "d" once that file was deleted through
	 * deleteCloakFile. importCloakFile reads it to decide whether to uncloak again.
	 */
	private Map<Uri, String> mUncloakPath = new HashMap<Uri, String>();

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);
		
		this.loginHelper = new LoginHelper(this);
		setContentView(R.layout.main_layout);
		
		// The fragment is added only on a fresh start; on recreation the fragment manager restores
		// the existing one.
		if (saved == null) {
			FragmentTransaction transaction = this.getSupportFragmentManager().beginTransaction();
			mainFragment = new CloakFilesFragment();
	        transaction.replace(R.id.main_content, mainFragment);
	        transaction.commit();	       
		}
		
		if (saved != null) {
			if (saved.containsKey(Constants.EX_IMAGE)) {
				imageFile = new File(saved.getString(Constants.EX_IMAGE));
			}
			if (saved.containsKey(Constants.EX_UNCLOAK)) {
				ArrayList<String> list = saved.getStringArrayList(Constants.EX_UNCLOAK);
				if (list != null) {
					// Reads two items per pass, key then value, in the order onSaveInstanceState
					// writes them; an empty value turns back into null, so an entry still in
					// progress keeps its null marker.
					ListIterator<String> li = list.listIterator();
					while(li.hasNext()) {
						Uri key = Uri.parse(li.next());
						String value = li.next();
						if (TextUtils.isEmpty(value))
							value = null;
						mUncloakPath.put(key, value);
					}
				}
			}
		}
		else {
			// On a fresh start only, an intent carrying the page extra is logged as an analytics
			// event.
			Intent i = this.getIntent();
			if (i.hasExtra(Constants.EX_PAGE)) {
				FlurryAgent.logEvent("ui_check_message_notif");
			}
		}
		checkAviary();	
		// Runs after the map is restored, so the delayed import it may schedule sees the restored
		// entries.
		checkStartLogin();
	}
	
	/**
	 * A null argument is ignored, so an existing reference is never cleared.
	 */
	public void setMainFragment(CloakFilesFragment mainFragment) {
		if (mainFragment != null)
			this.mainFragment = mainFragment;
	}

	private void checkAviary() {
	}

	@Override
	public boolean supportRequestWindowFeature(int featureId) {
		// Feature id 5 is answered with true without calling the superclass; every other id goes
		// through normally.
		return (featureId == 5) ? true : super.supportRequestWindowFeature(featureId);
	}
	
	@Override
	protected void onRestoreInstanceState(@NonNull Bundle inState) {
		super.onRestoreInstanceState(inState);
		if (inState.containsKey(Constants.STAT_SIGNIN_REQUEST_ID)) 
			signinRequestId = inState.getLong(Constants.STAT_SIGNIN_REQUEST_ID);
	}

	@Override
	protected void onSaveInstanceState(@NonNull Bundle outState) {
		super.onSaveInstanceState(outState);
		if (signinRequestId != null)
			outState.putLong(Constants.STAT_SIGNIN_REQUEST_ID, signinRequestId);
		if (imageFile != null)
			outState.putString(Constants.EX_IMAGE, imageFile.getAbsolutePath());
		if (mUncloakPath.size() > 0) {
			// stored as a flat list of key/value pairs
			ArrayList<String> list = new ArrayList<String>(mUncloakPath.size()*2);
			for (Map.Entry<Uri, String> e : mUncloakPath.entrySet()) {
				list.add(e.getKey().toString());
				list.add(e.getValue() == null? "" : e.getValue());
			}
			outState.putStringArrayList(Constants.EX_UNCLOAK, list);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		CloakShareActivity.Mode mode  = null;
		String nameWithoutExt = "";
		Uri uri = null;
		boolean cloakPhoto = false;
		switch (requestCode) {
			// 410 is the camera result from takePhotoAfterPermission. A cancel deletes the
			// prepared file and forgets it; otherwise the captured file goes on as a photo to
			// cloak.
			case 410:
				//see if back or cancel
				if (resultCode == RESULT_CANCELED) {
					if (imageFile.exists())
						imageFile.delete();
					imageFile = null;
				}
				else {
					cloakPhoto = true;
					uri = FileUtils.getUri(imageFile);
				}
				break;
			// 400 comes from chooseFile(true), to cloak, and 401 from chooseFile(false), to
			// uncloak.
			case 400:
			case 401:
				if (resultCode == RESULT_OK) {
					uri = data.getData();
					
					//check if the file has extension
					String name = CloakUtils.getNameWithExtension(this, uri);
					//strip extension
					nameWithoutExt = name.replaceFirst("[.][^.]+$", "");
					// The regex drops only the last extension, so "report.final.pdf" gives
					// "report.final". The type is checked only when the name has a dot: BMP, JPEG,
					// GIF and PNG choose photo mode, and any other type, or no dot, leaves share
					// mode.
					if (name != null && name.lastIndexOf('.') != -1) {
						DocumentTypeHelper.DocumentType dt = DocumentTypeHelper.getDocumentTypeByExtension(name);
						switch (dt) {
							case BMP:
							case JPEG:
							case GIF:
							case PNG:
								cloakPhoto = true;
								break;
							default:
								cloakPhoto = false;
								break;
						}
					}
				}
				break;
			// 201 is the settings screen; when it returns the sign-out flag, logout is started and
			// the app goes back to login.
			case 201:
				if (resultCode == RESULT_OK) {
					boolean signout = data.getBooleanExtra("res_sign_out", false);
					if (signout) {
							//launch signout service
							CloakOperations.startService(this, "logout", null);
							//kill off other activities and go back to login
							closeAndLaunchLogin();
					}
				}
				break;
			// 501 is KeyRequestActivity. The extras it returns become the send_request payload,
			// the same route as the yes button for TAG_UNCLOAK in onClick.
			case 501:
				if (resultCode == RESULT_OK) {
					logger.debug("Requesting key.");
					//actually send key request
					Long requestId = getRequestId();
					FlurryAgent.logEvent("msg_request_send");
					showOperationDialog(
						Tags.TAG_WAIT_DIALOG.name(),
						OperationDialog.DialogMode.MODE_PROG_INDET.getDialog(this)
							.setText(R.string.sending_key_request).setOperationId(requestId)
							.build());
					Intent i = CloakOperations.createIntent(this, "send_request", requestId, data.getExtras());
					this.startService(i);
				}
				else {
					FlurryAgent.logEvent("msg_request_cancel");
				}
				break;
			default:
				break;
		}
		// uri is set only by a successful 410 result or an OK result for 400 or 401.
		if (uri != null) {
			// Content Uris go straight to uncloaking; any other Uri must have a file name ending
			// in .clk in any letter case, so "Notes.CLK" is accepted and "notes.pdf" gets the
			// please-select dialog.
			if (requestCode == 401) {
				//verify 
				if (uri.getScheme() != null && uri.getScheme().equals("content")) {
					uncloakFile(uri);
				}
				else {
					File f = FileUtils.getFile(uri);
					if (f.getName().toLowerCase(Locale.ENGLISH).endsWith(".clk")) {
						uncloakFile(uri);
					}
					else {
						showNotCloakFileDialog();
					}
				}
			}
			else {
				mode = cloakPhoto ? CloakShareActivity.Mode.CLOAK_PHOTO : CloakShareActivity.Mode.CLOAK_SHARE;
				startActivity(mode.getIntent(this).putExtra("ex_filename", nameWithoutExt).setData(uri));
			}
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		checkStartLogin();
	}

	/**
	 * Having a current profile also decides isLockable.
	 */
	private boolean hasActiveProfile() {
		UserProfile profile = getCurrentProfile();		
		return (profile != null);
	}
	
	@Override
	protected boolean isLockable() {
		return hasActiveProfile();
	}

	private void showSigninDialog() {
		signinRequestId = loginHelper.showSigninDialog(signinRequestId);
	}
	
	/**
	 * Called from onCreate and onRestart. signedIn must be set before initLoaders, because
	 * onCreateLoader returns null until it is.
	 */
	private void checkStartLogin() {
		int stat = loginHelper.autoLogin(true);
		if (stat == 0) {
			//already logged in
			this.signedIn = true;
			initLoaders();
			requestMessageSync();
			setupViews(true);
			if (getIntent() != null)
				startImportCloakFile();
		}
	}
	
	/**
	 * Reads getIntent when the task runs and passes newIntent=false, so repeating the launch
	 * intent never shows the already-uncloaked alert.
	 */
	private void startImportCloakFile() {		
		//give enough time for the activity to resume or fragment will not be able to perform stuff
		new Handler ().postDelayed(new Runnable() {
		    @Override
		    public void run() {
		    	importCloakFile(getIntent(), false);
		    }    
		}, 200);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass gets the first chance at the item; ids not handled there or here return
		// false.
		boolean handled = super.onOptionsItemSelected(item);
		if (!handled) {
			handled = true;
			switch (item.getItemId()) {
				case R.id.action_settings:
					showSettingsScreen();
					break;
				case R.id.action_refresh:
					refreshFiles();
					break;
				case R.id.action_backup_certificate:
					showCertBackupScreen();
					break;
				default:
					handled = false;
					break;
			}
		}
		return handled;
	}
	
	
	/**
	 * Starts the list_files operation and refreshes the visible page at once; the cast expects
	 * that page to be a FileFragment.
	 */
	private void refreshFiles() {
		CloakOperations.startService(this, "list_files", null);
		((FileFragment)mainFragment.getCurrentFragment()).refresh();
	}
	
	/**
	 * initLoader runs only for ids not yet present, so repeated calls from onRestart keep the
	 * existing loaders. onCreateLoader maps 503 to sent messages and 502 to received ones.
	 */
	private void initLoaders() {
		final int unreadLoaderId = 503; //loader id
		LoaderManager lm = getSupportLoaderManager();
		Loader<Cursor> loader = lm.getLoader(unreadLoaderId);
		if (loader == null)
		    lm.initLoader(unreadLoaderId, null, this);
		
		final int receivedLoaderId = 502;

		loader = lm.getLoader(receivedLoaderId);
		if (loader == null)
		    lm.initLoader(receivedLoaderId, null, this);
	}
	
	/**
	 * A Uri not in the map, or one marked "d" on a new intent, is recorded as null and uncloaked.
	 * A stored path on a new intent shows the already-uncloaked alert. A null entry (still in
	 * progress) or a non-new intent does nothing. Example: open the same file again after success
	 * through onNewIntent and the alert appears.
	 */
	private void importCloakFile(Intent i, boolean newIntent) {
		if (i != null && Intent.ACTION_VIEW.equals(i.getAction()) && i.getData() != null) {
			Uri data = i.getData();
			logger.debug("Importing cloak file at: {}", data);
			
			//check if it was in the map. If the file was already uncloaked, 
			//but was deleted by user without exiting this app
			//and then was imported again from intent, the logic will still show 'already'.
			if (!mUncloakPath.containsKey(data) ||
				(newIntent && "d".equals(mUncloakPath.get(data)))) {
				mUncloakPath.put(data, null);
				FlurryAgent.logEvent("ui_import_file");	
				uncloakFile(data);
			}
			else {
				if (mUncloakPath.get(data) != null && newIntent) {
					//this is new intent from the same file.
					showOperationDialog(
							Tags.TAG_ERR_DIALOG.name(),
							OperationDialog.DialogMode.MODE_ALERT.getDialog(this)
								.setText(R.string.already_uncloaked)
								.setNeutralButton(android.R.string.ok)
								.build());
				}
			}
		}
	}
	
	private void closeAndLaunchLogin() {
		closeAndLaunchLogin(false);
	}
	
	/**
	 * With keepUserName set, the current credential's user name is passed to the login screen;
	 * otherwise null is passed.
	 */
	private void closeAndLaunchLogin(boolean keepUserName) {
		if (keepUserName)
			loginHelper.closeAndLaunchLogin(getUserCredential().getUserName());
		else
			loginHelper.closeAndLaunchLogin(null);
	}
	
	/**
	 * Fetched from the proxy manager on first use and cached in the field for later calls.
	 */
	public UserCredential getUserCredential() {
		if (userCredentials == null)
			userCredentials = getProxyManager().getCredential();
		return userCredentials;		
	}
	
	private void setupViews(boolean show) {
	}
	
	@Override
	protected void onNewIntent(final Intent intent) {
		logger.debug("onNewIntent");	
		//give enough time for the activity to resume or fragment will not be able to perform stuff
		new Handler ().postDelayed(new Runnable() {
			@Override
			public void run() {
				importCloakFile(intent, true);
			}
		}, 200);
		
		// A page extra that cannot be read as an int gives page 0.
		if (intent.hasExtra(Constants.EX_PAGE)) {
				int page = intent.getIntExtra(Constants.EX_PAGE, 0);
				logger.debug("onNewIntent, setting page : {}", page);
				if(mainFragment != null)
					mainFragment.setCurrentPage(page);
		}
		super.onNewIntent(intent);
	}
	
	private void showSettingsScreen() {
		Intent i = new Intent(this, SettingsActivity.class);
		// The sign-out result for 201 is handled in onActivityResult.
		startActivityForResult(i, 201);
	}
	
	private void showCertBackupScreen() {
		Intent i = new Intent(this, CertificateActivity.class);
		i.putExtra("backup", true);
		i.putExtra("user", getCurrentUsername());
		startActivity(i);
	}
	
	/**
	 * Callback after the login request has been processed.
	 * 
	 * @param i the {@link Intent} containing the status code
	 */
	@OpHandler(value="login")
	public void handleLogin(Intent i) {
		// A missing status extra reads as 0 and is treated as success.
		int status = i.getIntExtra(CloakService.EX_STATUS, 0);
		signinRequestId = null;
		loginHelper.handleLogin(status);		
		// On success it follows the same steps as checkStartLogin, but without requestMessageSync.
		if (status == 0) {
			dismissOperationDialog();
			this.signedIn = true;
			setupViews(true);
			initLoaders();
			if (getIntent() != null)
				startImportCloakFile();
		}
		else if (status != 7009 && status != 100013 && status != 1022) {
			closeAndLaunchLogin(true);
	    }
	}
	
	@OpHandler(value="cloak_file")
	public void handleCloak(Intent i) {	
		// The dialog is read before it is dismissed so its tag can be checked. Only a dialog
		// tagged TAG_CLOAK, as set by cloakFile and uncloakFile, lets the result be shown;
		// otherwise the result is dropped.
		OperationDialog odialog = getOperationDialog();
		dismissOperationDialog();
		if (odialog != null && odialog.getStringTag().equals(Tags.TAG_CLOAK.name())) {
			//get the response code
			int status = i.getIntExtra(CloakService.EX_STATUS, 0);
			boolean share = i.getBooleanExtra(CloakService.Params.Cloak.SHARE.name(), false);
			String path =  i.getStringExtra(CloakService.Params.Cloak.DEST.name());
			if (status != 0) {
				showErrorDialog(Tags.TAG_ERR_DIALOG.name(), status);
			}
			else {
				// For a share, an ACTION_SEND chooser gets the Uri of the destination file; if no
				// app can take it, a toast is shown.
				if (share) {
					Intent si = new Intent(android.content.Intent.ACTION_SEND);
					si.putExtra(android.content.Intent.EXTRA_STREAM, FileUtils.getUri(new File(path)));
					si.setType("*/*");
					try {
					    startActivity(Intent.createChooser(si, getResources().getText(R.string.share)));
					} catch (ActivityNotFoundException ex) {
						showToast(R.string.no_suitable_application);
					}
				}
			}
		}
	}
  
  @OpHandler(value="send_request")
  public void handleSendRequest(Intent i) {
	  // The result is shown only while an operation dialog is present; otherwise it is ignored
	  // after the dismiss.
	  OperationDialog odialog = getOperationDialog();
	  dismissOperationDialog();
	  if (odialog != null) {
		  int status = i.getIntExtra(CloakService.EX_STATUS, 0);
		  if (status != 0) {
			  showErrorDialog(Tags.TAG_ERR_DIALOG.name(), status);
		  }
		  else {
			  requestMessageSync();
		  }
	  }
  }
  
  
  void showNotCloakFileDialog() {
	  showOperationDialog(
			  CloakFilesActivity.Tags.TAG_ERR_DIALOG.name(),
			  OperationDialog.DialogMode.MODE_ALERT.getDialog(CloakFilesActivity.this)
			  .setNeutralButton(android.R.string.ok)
			  .setText(R.string.please_select_cloak_file)
			  .setTitle(R.string.error)
			  .build());
  }
  
  private void showKeyRequestDialog(Intent i) {
	  String owner = i.getStringExtra(CloakService.Params.Uncloak.RES_CREATOR_UNAME.name());
	  boolean hasPreview = i.getBooleanExtra(CloakService.Params.Uncloak.RES_HAS_PREVIEW.name(), false);
	  // Without a preview, a yes/no alert is tagged TAG_UNCLOAK with the result extras as payload
	  // for onClick. With a preview, KeyRequestActivity opens for result 501.
	  if (!hasPreview) {
		  OperationDialog.Builder b = OperationDialog.DialogMode.MODE_ALERT.getDialog(CloakFilesActivity.this)
				  .setText(CloakFilesActivity.this.getString(R.string.key_request_confirmation, owner))
				  .setTitle(R.string.no_key)
				  .setPositiveButton(android.R.string.yes)
				  .setNegativeButton(android.R.string.no)
				  .setPayload(i.getExtras());
		  this.showOperationDialog(CloakFilesActivity.Tags.TAG_UNCLOAK.name(), b.build());
	  }
	  else {	  
		  Intent kra = new Intent(this, KeyRequestActivity.class);
		  kra.putExtras(i);
		  this.startActivityForResult(kra, 501);
	  }
  }
  
  @OpHandler(value="uncloak_file")
  public void handleUncloak(Intent i) {
	  logger.debug("handle uncloak");
	  dismissOperationDialog();
	  int status = i.getIntExtra(CloakService.EX_STATUS, 0);
	  Uri data = i.getParcelableExtra(CloakService.Params.Uncloak.RES_URI.name());
	  String uncloakPath = i.getStringExtra(CloakService.Params.Uncloak.PATH.name());
	  String name = StringUtil.basename(uncloakPath);
	  
	  // Status 0 with a Uri but no path leaves the map entry as null, the same state as a
	  // cancelled import.
	  if (status == 0) {
		  //if path returned -null-, consider it as if it was import that was cancelled by the user
		  if (data != null && !TextUtils.isEmpty(uncloakPath)) {
			  mUncloakPath.put(data, uncloakPath);
			  showToast(R.string.msg_uncloaked, name);
		  }
	  }
	  else {
		  // Any failure removes the entry, so the same Uri can be imported again. Status 100012
		  // leads to the key request flow, 100030 offers a store update under
		  // TAG_UNSUPP_CLOAK_FILE, 100031 offers cloaking the file, and any other status gets a
		  // generic error.
		  mUncloakPath.remove(data);
		  if (status == 100012) {			 
			  showKeyRequestDialog(i);
		  }
		  else if (status == 100030) {
			  this.showOperationDialog(
					  Tags.TAG_UNSUPP_CLOAK_FILE.name(), 
					  OperationDialog.DialogMode.MODE_ALERT
					  	.getDialog(this)
					  	.setTitle(R.string.error)
					  	.setText(R.string.please_update)
					  	.setPositiveButton(R.string.update)
					  	.setNegativeButton(android.R.string.cancel)
					  	.build()
			  );
		  }
		  else if (status == 100031) {
			  // Tagged TAG_CLOAK so the positive button in onClick starts CLOAK_SHARE with the
			  // Uri of the file that failed, carried in the payload.
			  this.showOperationDialog(
					  Tags.TAG_CLOAK.name(), 
					  OperationDialog.DialogMode.MODE_ALERT
					  	.getDialog(this)
					  	.setTitle(R.string.error)
					  	.setText(R.string.not_cloak_file)
					  	.setPositiveButton(R.string.cloak_file)
					  	.setNegativeButton(android.R.string.cancel)
					  	.setPayload(i.getExtras())
					  	.build()
			  );
		  }
		  else
			  showErrorDialog(Tags.TAG_ERR_DIALOG.name(), status);
	  }
  } 

    /**
     * updateSent chooses the sent counter over the received one.
     */
    private void setUnreadCount(boolean updateSent, int num) {
    	if(mainFragment != null) {
	    	if (updateSent)
	    		mainFragment.setSentUnreadCount(num);
	    	else
	    		mainFragment.setReceivedUnreadCount(num);
    	}
    }
	
	/**
	 * Restarts only loaders that initLoaders has already created, so nothing happens before
	 * sign-in; ids 502 and 503 are the same pair.
	 */
	private void refreshUnreadCount()	{
		final int unreadLoaderId = 502; //loader id
		LoaderManager lm = getSupportLoaderManager();
		Loader<Cursor> loader = lm.getLoader(unreadLoaderId);
		if (loader != null)
			lm.restartLoader(unreadLoaderId, null, this);
		
		final int sentLoaderId = 503;
		loader = lm.getLoader(sentLoaderId);
		if (loader != null)
			lm.restartLoader(sentLoaderId, null, this);
	}
	@OpHandler(value="fetch_messages")
	public void handleFetchMessages(Intent i) {
		// forward defaults to true; only forward fetches stop the MessageFragment refresh
		// indicators, while the counts are refreshed either way.
		boolean forward = i.getBooleanExtra(CloakService.Params.FetchMessage.FORWARD.name(), true);
		List<Fragment> frags =  getSupportFragmentManager().getFragments();
		if (frags != null) {
			for (Fragment f : frags) {
				if (f instanceof MessageFragment) {
					if (forward)
						((MessageFragment)f).setRefreshing(false);
				}
			}
		}
		refreshUnreadCount();
	}
	
	@OpHandler(value="send_response")
	public void handleSendResponse(Intent i) {
		dismissOperationDialog();
		int status = i.getIntExtra(CloakService.EX_STATUS, 0);
		switch (status) {
			case 0:
				requestMessageSync();
				break;
			// In this flow, 100012 is shown as an expired key request instead of opening the key
			// request dialog.
			case 100012:					
				this.showOperationDialog(
						CloakFilesActivity.Tags.TAG_ERR_DIALOG.name(),
						OperationDialog.DialogMode.MODE_ALERT.getDialog(CloakFilesActivity.this)
						.setTitle(R.string.error)
						.setText(R.string.key_request_expired)
						.setNeutralButton(android.R.string.ok)
						.build()
						);
				break;				
			default:
				showErrorDialog(CloakFilesActivity.Tags.TAG_ERR_DIALOG.name(), status);
				break;
		}
		
	}
	
	@OpHandler(value="delete_message")
	public void handleMessageDelete(Intent i) {
		dismissOperationDialog();
		int status = i.getIntExtra(CloakService.EX_STATUS, 0);
		if (status != 0)
			showToast(R.string.could_not_delete_message_please_try_again);
	}
	
	@OpHandler(value="update_status")
	public void handleUpdateStatus(Intent i) {		
		refreshUnreadCount();
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Cancelling the sign-error or signing-in dialog clears the signing-in flag and relaunches
		// login with the user name kept; cancelling any other dialog does nothing here.
		OperationDialog odialog = getOperationDialog();
		if (odialog != null && odialog.getDialog() == dialog) {
			String tag = odialog.getStringTag();
			if (tag != null && 
				(tag.equals(Tags.TAG_SIGN_ERR.name()) || tag.equals(Constants.TAG_SIGNING_IN_DIALOG))) {
				getApiHelper().setSigningIn(false);
				closeAndLaunchLogin(true);
			}
		}
	}
	
    /**
     * Dialog tags are stored as strings and matched by name in onClick, onCancel and handleCloak;
     * toString returns the name so both forms agree. EX_PATH and EX_MSG serve as payload keys, not
     * tags.
     */
    public enum Tags {
    	TAG_CLOAK, TAG_UNCLOAK,
    	TAG_ERR_DIALOG, TAG_WAIT_DIALOG, TAG_DOWNLOAD_DIALOG, TAG_RENAME_DIALOG, TAG_DELETE_DIALOG, TAG_EXIT,
    	TAG_SIGN_ERR, TAG_KEY_REQ, TAG_DEL_MSG, TAG_UNSUPP_CLOAK_FILE, TAG_KEY_RESP,
    	EX_PATH, EX_MSG;

    	@Override
    	public String toString() {
			return this.name();
		}
	}

	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		OperationDialog od = getOperationDialog();
		if (od != null && od.getDialog().equals(dialog)) {
			Tags tag = StringUtil.getEnum(Tags.class, od.getStringTag());
			Bundle args = od.getArguments();
			Bundle payload = args == null ? null : args.getBundle("arg_payload");
			logger.debug("OnClick: tag={}, button={}", tag, which);
			
			switch (tag) {
				case TAG_RENAME_DIALOG:
					if (which == DialogInterface.BUTTON_POSITIVE && payload != null) {
						String newName = od.getText();
						String af = payload.getString(Tags.EX_PATH.name());
						//check for empty path 
						if (TextUtils.isEmpty(af)) {
							dismissOperationDialog();
							break;
						}
						// The extension is appended with no separator added. The rename succeeds
						// only if the target does not exist and renameTo succeeds; the AppFile row
						// matched by the old PATH then gets the new ORIG_NAME and PATH. On failure
						// the dialog stays open with a toast so another name can be tried.
						String ext = FileUtils.getExtension(af);
						String fullNewName = newName +ext;
						File newFile = CloakUtils.createFile(this, fullNewName);
						String newPath = newFile.getAbsolutePath();
						
						ContentValues cv = new ContentValues();
						cv.put("ORIG_NAME", fullNewName);
						cv.put("PATH", newPath);
						
						//try to rename os file
						File f = new File(af);
						if (!newFile.exists() && f.renameTo(newFile)) {
							this.getContentResolver().update(AppFile.URI, cv, "PATH = ?", new String[]{af});
							dismissOperationDialog();
						}
						else {
							showToast(R.string.filename_taken);
						}						
					}
					else {
						this.dismissOperationDialog();
					}
					break;
				case TAG_UNSUPP_CLOAK_FILE:
					dismissOperationDialog();
					if (which == DialogInterface.BUTTON_POSITIVE) {
						
						//we launch play
						startActivity(new Intent(Intent.ACTION_VIEW, 
								Uri.parse("market://details?id=" + getPackageName())));	
					}
					break;
				case TAG_CLOAK:
					dismissOperationDialog();
					if (which == DialogInterface.BUTTON_POSITIVE) {
						// The Uri comes from the extras that handleUncloak attached for status
						// 100031; a missing payload gives an intent with null data.
						Uri target = payload == null ? null : payload.getParcelable(CloakService.Params.Uncloak.RES_URI.name());
						startActivity(CloakShareActivity.Mode.CLOAK_SHARE.getIntent(this).setData(target));
					}
					break;
				case TAG_UNCLOAK:
					dismissOperationDialog();
					if (which == DialogInterface.BUTTON_POSITIVE) {					
						Long requestId = getRequestId();
						FlurryAgent.logEvent("msg_request_send");
						showOperationDialog(
							Tags.TAG_WAIT_DIALOG.name(),
							OperationDialog.DialogMode.MODE_PROG_INDET.getDialog(this)
								.setText(R.string.sending_key_request).setOperationId(requestId)
								.build());
						Intent i = CloakOperations.createIntent(this, "send_request", requestId, payload);
						logger.debug("Start sending key request: {}", i.getStringExtra(Constants.EX_OP));
						this.startService(i);
					}
					else {
						FlurryAgent.logEvent("msg_request_cancel");
					}
					break;
				case TAG_KEY_REQ:
					//response to key request
					if (which != DialogInterface.BUTTON_NEUTRAL) {
						DbMessageInfo dmi = null;
						if (payload != null)
							dmi = payload.getParcelable(Tags.EX_MSG.name());
						
						dismissOperationDialog();
						boolean approved = (which == DialogInterface.BUTTON_POSITIVE);
						FlurryAgent.logEvent(approved ? "msg_response_approve" : "msg_response_reject");
						showOperationDialog(
							Tags.TAG_WAIT_DIALOG.name(),
							OperationDialog.DialogMode.MODE_PROG_INDET.getDialog(this)
								.setText(approved ? R.string.generating_license_for_file : R.string.please_wait)
								.build());
						this.startService(CloakOperations.createIntent(this, "send_response", null)
								.putExtra(CloakService.Params.SendResponse.MESSAGE.name(), dmi)
								.putExtra(CloakService.Params.SendResponse.APPROVED.name(), approved));
					}
					else {
						FlurryAgent.logEvent("msg_response_cancel");
						dismissOperationDialog();
					}
					break;
				case TAG_SIGN_ERR:
					// Any button on the sign-error dialog relaunches login.
					closeAndLaunchLogin(true);
					break;
				case TAG_DEL_MSG:
					dismissOperationDialog();
					if (which == DialogInterface.BUTTON_POSITIVE) {
						DbMessageInfo msg = null;
						if (payload != null)
							msg = payload.getParcelable(Tags.EX_MSG.name());
						// A message with a non-empty id is required; otherwise only a warning is
						// logged, since the dialog is already dismissed.
						if (msg != null && !TextUtils.isEmpty(msg.getMessageId())) {
							showOperationDialog(
								CloakFilesActivity.Tags.TAG_WAIT_DIALOG.name(),
								OperationDialog.DialogMode.MODE_PROG_INDET.getDialog(this)
									.setText(R.string.please_wait)
									.build());
							Intent i = CloakOperations.createIntent(this, "delete_message", null);
							i.putExtra(CloakService.Params.DeleteMessage.ID.name(), msg);
							this.startService(i);					
						}
						else {
							logger.warn("No message ID found from input.");
						}
					}
					break;
				case TAG_DELETE_DIALOG:
					// The file is deleted only on positive; the dialog is dismissed for every
					// button.
					if (which == DialogInterface.BUTTON_POSITIVE) {
						String path = payload == null ? null : payload.getString(Tags.EX_PATH.name());
						this.deleteCloakFile(path);
					}
					this.dismissOperationDialog();
					break;
				default:
					break;
			}
		}
	}
	
	void cloakFile(Uri uri, String name, ArrayList<String> users) {
		// The recipient count parameter is sent only when users is non-null.
		FlurryAgent.logEvent("clk_cloak_file",
				users == null ? null
						: new FlurryEvents.EventParams()
								.addParam("num_recipients", String.valueOf(users.size())).getParams());
		Long requestId = getRequestId();
		// The progress dialog is tagged TAG_CLOAK and carries the request id before the superclass
		// starts the work, so handleCloak can match it.
		showOperationDialog(Tags.TAG_CLOAK.name(), 
			OperationDialog.DialogMode.MODE_PROG_INDET.getDialog(this)
				.setOperationId(requestId).setText(R.string.encrypting_file).build());
		
		super.cloakFile(uri, name, users, requestId);
	}

	void uncloakFile(Uri uri) {
		FlurryAgent.logEvent("clk_uncloak_file");
		Long requestId = getRequestId();
		// Uses the same TAG_CLOAK tag as cloaking; the result arrives at handleUncloak.
		showOperationDialog(Tags.TAG_CLOAK.name(), 
			OperationDialog.DialogMode.MODE_PROG_INDET.getDialog(this)
				.setOperationId(requestId).setText(R.string.decrypting).build());
		super.uncloakFile(uri, requestId);
	}

	void takePhoto() {
		FlurryAgent.logEvent("ui_new_picture");
		// The file is created before the permission check so that takePhotoAfterPermission has a
		// target; if it cannot be created, an I/O error toast is shown and the camera is not
		// opened.
		imageFile = CloakUtils.createImageFile(this);
		if (imageFile != null) {			
			if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, PERMISSIONS_REQUEST_CAMERA);
			} else {
				takePhotoAfterPermission();
			}
		}
		else {
			showToast(R.string.error_io);
		}
	}

	/**
	 * Launches the camera once the CAMERA permission is available.
	 */
	public void takePhotoAfterPermission() {
		Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		// The camera writes to this file Uri, and the result returns under 410.
		takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile));
		startActivityForResult(takePictureIntent, 410);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// An empty grantResults counts as denied. Codes 3 and 4 resume chooseFile for cloaking and
		// uncloaking.
		switch (requestCode) {
			case PERMISSIONS_REQUEST_CAMERA: {
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					takePhotoAfterPermission();
				}
				break;
			}

			case 3:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					chooseFile(true);
				}
				break;
			case 4:
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					chooseFile(false);
				}
				break;
			default:
				break;
		}
	}
	
	void chooseFile(boolean toCloak) {
		FlurryAgent.logEvent("ui_choose_media");
    	Intent target = FileUtils.createGetContentIntent();
    	Intent intent = Intent.createChooser(target, getString(R.string.dialog_title_upload));
    	// 400 leads to cloaking and 401 to uncloaking in onActivityResult; if no picker app
    	// exists, the call is silently dropped.
    	int requestCode = toCloak ? 400 : 401;
            try {
				startActivityForResult(intent, requestCode);
			} catch (ActivityNotFoundException e) {
				// no app available to pick a file
			}
	}
	
    /**
     * Marks the first entry whose value equals path as "d", so a new intent for that Uri is
     * imported again; the AppFile row with that path is then deleted.
     */
    private void deleteCloakFile(String path) {
    	Uri toRemove = null;
    	if (mUncloakPath.size() > 0) {
    		for (Map.Entry<Uri, String> e : mUncloakPath.entrySet()) {
    			if (path.equals(e.getValue())) {
    				toRemove = e.getKey();
    				break;
    			}
    		}
    	}
    	if (toRemove != null) {
    		// mark as deleted so the same file can be imported again
    		mUncloakPath.put(toRemove, "d");
    	}
    	FlurryAgent.logEvent("evt_delete_file");
    	this.getContentResolver().delete(AppFile.URI, "PATH = ?", new String[]{path});
    }

	@Override
	public void onClick(View v) {
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		CursorLoader loader = null;
		if (this.signedIn) {
			String uname = getUserCredential().getUserName();
			loader = new CursorLoader(this, id == 503 ? 
					DbMessageInfo.getSentUri(this, uname) :
						DbMessageInfo.getReceivedUri(this, uname),
				new String[]{"count(*)"},
				"userName = ? AND (status = ? OR status = ?) AND recpName = ?",
				new String[]{uname, MessageStatus.SENT.name(), MessageStatus.DELIVERED.name(), uname},
				null
				);
		}
		return loader;
	}


	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
		// Loader 503 updates the sent counter. For example, a received loader with count 4 calls
		// setReceivedUnreadCount(4), and an empty cursor gives 0.
		if (loader != null && cursor != null) {
			if (cursor.moveToFirst()) {
				setUnreadCount(loader.getId() == 503,cursor.getInt(0));
			}
			else {
				setUnreadCount(loader.getId() == 503,0);
			}
		}
	}


	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
}
