/*
 * Adds app-specific steps to the shared sign-in flow for one CloakActivity. After the base handler
 * runs, a sign-in status leads to certificate creation, certificate recovery, file listing plus
 * sync setup, or an error dialog. On sign-out it closes the session of the provider recorded in
 * settings and then calls the base sign-out. A Dropbox API object set through setMDBApi is kept
 * only so that sign-out can unlink it.
 */
package com.belvivik.cloak.utils;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.belvivik.cloak.CloakOperations;
import com.belvivik.cloak.CloakService;
import com.belvivik.cloak.R;
import com.belvivik.cloak.ui.CertificateActivity;
import com.belvivik.cloak.ui.CloakActivity;
import com.belvivik.cloak.ui.LoginActivity;
import com.belvivik.ui.util.BaseLoginHelper;
import com.belvivik.util.SettingsManager;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.facebook.Session;
import com.flurry.android.FlurryAgent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginHelper extends BaseLoginHelper {

    private CloakActivity context;
    /**
     * Null until setMDBApi is called; while it is null, sign-out skips the Dropbox unlink.
     */
    private DropboxAPI<AndroidAuthSession> mDBApi;
    private Logger logger = LoggerFactory.getLogger(getClass());

    public LoginHelper(@NonNull CloakActivity context) {
        super(context);
        this.context = context;
    }

    @Override
    @NonNull
    public Class<? extends Activity> getLoginActivity() {
        return LoginActivity.class;
    }

    @Override
    @NonNull
    public Class<? extends Service> getServiceType() {
        return CloakService.class;
    }

    @Override
    public boolean handleLogin(int statusCode) {
        // The base handler always runs first, and whatever it returns, this method returns true.
        boolean handled = super.handleLogin(statusCode);

        // Any status other than 0 and 100004 removes sync, even one the base class already
        // handled.
        if (statusCode != 0 && statusCode != 100004) {
            context.removeSync();
        }

        // Only statuses the base class left unhandled are routed below.
        if (!handled) {

            boolean called = context.getCallingActivity() != null;

            ServiceProxyManager pm = ServiceProxyManager.getInstance(context);

            // Used only by the recovery branch; the creation branch takes the name from the
            // activity instead.
            String userName = pm.getCredential().getUserName();

            // 7009 opens CertificateActivity to create a certificate, passing the activity's
            // current user name.
            if (statusCode == 7009) {
                showSignedInToast();
                // there cert does not exist, create one first...
                Intent certIntent = new Intent(context, CertificateActivity.class);
                certIntent.putExtra("user", context.getCurrentUsername());
                certIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(certIntent);
            }
            else if (statusCode == 100013) {
                showSignedInToast();
                // recover the certificate
                Intent certIntent = new Intent(context, CertificateActivity.class);
                certIntent.putExtra("user", userName);
                certIntent.putExtra("recover", true);
                certIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startActivity(certIntent);
            }
            else if (statusCode == 0) {

                // On success the order is: list files through the service, set up sync, request a
                // message sync, then mark the result OK for any caller.
                showSignedInToast();

                CloakOperations.startService(context, "list_files", null);

                context.initializeSync();

                context.requestMessageSync();

                context.setResult(Activity.RESULT_OK);
            }
            else {

                // Any other code shows the sign-in error dialog and clears the cached login.
                context.showErrorDialog(com.belvivik.ui.util.Constants.TAG_SIGN_ERR, statusCode, R.string.sign_in_error);
                clearLoginCache();
            }
        }

        return true;
    }

    private void showSignedInToast() {
        ServiceProxyManager pm = ServiceProxyManager.getInstance(context);
        UserCredential cred = pm.getCredential();
        String userName = cred.getUserName();
        context.showToast(R.string.sign_in_complete, userName);
    }

    /* (non-Javadoc)
     * @see com.belvivik.ui.util.BaseLoginHelper#closeAndLaunchLogin(java.lang.String)
     */
    @Override
    public void closeAndLaunchLogin(String username) {

        // Sync is removed before the base class closes the screen and launches login.
        context.removeSync();

        super.closeAndLaunchLogin(username);
    }

    @Override
    public void signout() {

        // Logged before any provider logic, so every sign-out is counted.
        FlurryAgent.logEvent(FlurryEvents.AppUsage.SIGN_OUT);

        String provider = SettingsManager.getLoginType(context);

        // With no recorded provider only the base sign-out runs; the google and box branches add
        // nothing, so every provider still ends in super.signout().
        if (provider == null)
            super.signout();
        else {
            if (provider.equals("google"))
                {
            }
            else if (provider.equals("facebook")) {
                try {
                    // A Facebook failure is logged and swallowed so the base sign-out below still
                    // runs.
                    Session session = Session.getActiveSession();
                    if (session != null)
                        session.closeAndClearTokenInformation();
                }
                catch (Exception ex) {
                    logger.error("exception while closing Facebook session", ex);
                }
            }
            else if (provider.equals("dropbox")) {
                if (mDBApi != null) {
                    mDBApi.getSession().unlink();
                }
            }
            else if (provider.equals("box")) {
            }

            super.signout();
        }
    }

    /**
     * @return the mDBApi
     */
    public DropboxAPI<AndroidAuthSession> getMDBApi() {
        return mDBApi;
    }

    /**
     * @param mDBApi the mDBApi to set
     */
    public void setMDBApi(DropboxAPI<AndroidAuthSession> mDBApi) {
        this.mDBApi = mDBApi;
    }
}
