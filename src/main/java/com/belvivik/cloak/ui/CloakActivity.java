/*
 * Base activity for the cloak screens. It starts the file cloak and uncloak operations by building
 * intents and handing them to a service, and it drives the sync adapter for AUTHORITY through one
 * fixed local account. Before any sync call it obtains that account from createSyncAccount and
 * keeps it in mAccount. On creation it fills in the proxy credential from the current profile when
 * no user name is set yet. onStart and onStop open and close an analytics session in pairs.
 */
package com.belvivik.cloak.ui;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.belvivik.cloak.CloakOperations;
import com.belvivik.cloak.CloakService;
import com.belvivik.cloak.utils.UserPreferences;
import com.belvivik.db.tables.UserProfile;
import com.belvivik.ui.OperationActivity;
import com.belvivik.ws.client.UserCredential;
import com.flurry.android.FlurryAgent;

import java.util.ArrayList;

public abstract class CloakActivity extends OperationActivity {

    /**
     * Content authority that the sync calls below use; it must match the authority declared for
     * the sync adapter.
     */
    public static final String AUTHORITY = "com.belvivik.cloak.db.StubProvider";
    
    /**
     * Type and name of the single local account that sync is bound to; every call to
     * createSyncAccount builds the same pair.
     */
    public static final String ACCOUNT_TYPE = "cloak.com";
    public static final String ACCOUNT = "dummyaccount";
    
    /**
     * Minutes
     */
    private static final long FREQ_IN_MIN = 10L;
    private static final long SECONDS_IN_MIN = 60L;
    
    Account mAccount;
    
    /**
     * The periodic sync interval in seconds, the unit addPeriodicSync expects: 10 * 60 = 600.
     */
    public static final long FREQUENCY = FREQ_IN_MIN * SECONDS_IN_MIN; 
    //  10 minutes 

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
        }
        
        // When the credential has no user name yet, the user name and password of the current
        // profile are copied into it. A credential that already has a user name is left alone, and
        // nothing changes when there is no profile.
        UserCredential uc = getProxyManager().getCredential();
        if (TextUtils.isEmpty(uc.getUserName())) {
            UserProfile profile = this.getCurrentProfile();
            if (profile != null) {
                uc.userName = profile.getUsername();
                uc.password = profile.getPassword();
            }
        }

    }
    
    /**
     * Marks the account syncable for AUTHORITY, turns on automatic sync and asks for a periodic
     * sync every FREQUENCY seconds.
     */
    public void initializeSync() {
	        mAccount = createSyncAccount(this);
	        ContentResolver.setIsSyncable(mAccount, AUTHORITY, 1);
	        ContentResolver.setSyncAutomatically(mAccount, AUTHORITY, true);
	        // Recommend a schedule for automatic synchronization. The system may modify this based
	        // on other scheduled syncs and network utilization.
	        ContentResolver.addPeriodicSync(
	                mAccount, AUTHORITY, new Bundle(),FREQUENCY);
	}
	
	/**
	 * Undoes initializeSync in reverse order. The periodic sync is matched by account, authority
	 * and extras, so it is removed with the same empty Bundle that added it.
	 */
	public void removeSync() {
        mAccount = createSyncAccount(this);
        ContentResolver.setSyncAutomatically(mAccount, AUTHORITY, false);
        ContentResolver.removePeriodicSync(mAccount, AUTHORITY, new Bundle());
        ContentResolver.setIsSyncable(mAccount, AUTHORITY, 0);
    }

    /**
     * Asks for an immediate one-off sync. The account is created only on first use, and the
     * account is marked syncable again so the request is not dropped after removeSync. The
     * expedited and manual flags put the request ahead of queued syncs and tell the framework to
     * run it regardless of the user's auto-sync setting.
     */
    public void requestMessageSync() {
        if (mAccount == null) {
            mAccount = createSyncAccount(this);
        }
        ContentResolver.setIsSyncable(mAccount, AUTHORITY, 1);
        ContentResolver.setSyncAutomatically(mAccount, AUTHORITY, true);
        Bundle extras = new Bundle();
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
        extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
        ContentResolver.requestSync(mAccount, AUTHORITY, extras);
    }    
    
    /**
     * Shorthand for a cloak without sharing.
     */
    public void cloakFile(Uri file, String filename, ArrayList<String> recipients, Long requestID) {
        cloakFile(file, filename, recipients, false, requestID);
    }

    
    /**
     * Shorthand that passes no thumbnail path.
     */
    public void cloakFile(Uri file, String filename, ArrayList<String> recipients, boolean share, Long requestID) {
        cloakFile(file, filename, null, recipients, share, requestID);
    }
    
    /**
     * Sends the file URI as intent data, together with the name, recipients and share flag, to the
     * service for the "cloak_file" operation, tagged with requestID. The PATH extra is left out
     * entirely when thumbPath is null.
     */
    public void cloakFile(Uri file, String filename, String thumbPath, ArrayList<String> recipients, boolean share, Long requestID) {
        Intent i = CloakOperations.createIntent(this, "cloak_file", requestID);
        i.setData(file);
        i.putExtra(CloakService.Params.Cloak.NAME.name(), filename);
        i.putExtra(CloakService.Params.Cloak.RECIPIENTS.name(), recipients);
        i.putExtra(CloakService.Params.Cloak.SHARE.name(), share);
        if (thumbPath != null) {
            i.putExtra(CloakService.Params.Cloak.PATH.name(), thumbPath);
        }
        startService(i);
    }

    /**
     * Starts the "uncloak_file" operation for the content at id, tagged with requestId.
     */
    public void uncloakFile(Uri id, Long requestId) {
        logger.debug("Uncloaking file at: {}", id);
        Intent i = CloakOperations.createIntent(this, "uncloak_file", requestId);
        i.setData(id);
        startService(i);
    }
    
    /**
     * Calling this more than once is fine: addAccountExplicitly returns false when the account
     * already exists. The Account value is returned in both cases, because an Account is
     * identified by its name and type.
     */
    public static Account createSyncAccount(Context context) {
        Account newAccount = new Account(ACCOUNT, ACCOUNT_TYPE);
        AccountManager accountManager = 
        (AccountManager) context.getSystemService(Context.ACCOUNT_SERVICE);
        if (accountManager.addAccountExplicitly(newAccount, null, null)) {

        }
        return newAccount;
    }

    
    @Override
    protected void onStop() {
       super.onStop();
       // Closes the analytics session that onStart opened.
       FlurryAgent.onEndSession(this);
    }

    @Override
    protected void onStart() {
       super.onStart();
       FlurryAgent.onStartSession(this, UserPreferences.Flurry.getAppKey());
    }
}
