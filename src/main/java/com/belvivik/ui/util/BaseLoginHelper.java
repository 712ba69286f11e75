/*
 * Drives sign-in, sign-out and password change for the screens. Any step that shows a dialog or
 * starts an activity runs only when the context is an OperationActivity. autoLogin uses the active
 * profile, the stored credential and ApiHelper's signing-in flag to decide whether the user is
 * signed in, is being signed in, or must be sent to the login screen. In the sign-in case it
 * starts a "login" service operation carrying the provider, profile and OAuth token. handleLogin
 * maps a login result code to a reset-password dialog, an auth-code prompt or the verification
 * screen. signout removes stored provider, token and profile data, then closeAndLaunchLogin starts
 * a "logout" operation and restarts the task on the login screen.
 */
package com.belvivik.ui.util;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.belvivik.db.tables.UserProfile;
import com.belvivik.ui.CommonService;
import com.belvivik.ui.OperationActivity;
import com.belvivik.ui.OperationDialog;
import com.belvivik.ui.R;
import com.belvivik.ui.VerificationActivity;
import com.belvivik.ui.oauth.BoxSessionHelper;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BaseLoginHelper {

    /**
     * Return codes of autoLogin. SIGNING_IN means a login is in flight, and the outcome arrives
     * later through the "login" broadcast.
     */
    public static final int NOT_SIGNED_IN = 1;
    public static final int SIGNED_IN = 0;
    public static final int SIGNING_IN = 2;
    protected Logger logger = LoggerFactory.getLogger(getClass());
    private Context context;

    public BaseLoginHelper(@NonNull Context context) {
        this.context = context;
    }

    /**
     * Returns null here. That makes closeAndLaunchLogin fall back to the package's launch intent
     * and makes handleLogin always report caller 1002.
     */
    public Class<? extends Activity> getLoginActivity() {
        return null;
    }

    @NonNull
    public Class<? extends Service> getServiceType() {
        return CommonService.class;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Casts the context only when it is an instance of the requested type and returns null
     * otherwise. Every UI step in this class therefore quietly does nothing when the helper was
     * built from a non-activity context.
     */
    public <T extends OperationActivity> T getActivity(Class<T> type) {
        return (getContext() != null && type.isAssignableFrom(getContext().getClass()) ?
                type.cast(getContext()) :
                null);
    }

    /**
     * Returns true only when one of the three listed codes was acted on. It returns false for any
     * other code, for a missing activity, or when an exception is thrown along the way, leaving
     * the caller to deal with the result.
     */
    public boolean handleLogin(int result) {
        boolean handled = false;
        OperationActivity act = getActivity(OperationActivity.class);
        if (act != null) {
            try {
                act.dismissOperationDialog();

                int caller;
                // The caller is 1001 when the login activity class is the context's class or a
                // subclass of it, that is, when the user is on the login screen, and 1002
                // otherwise. This value is passed on to the verification screen.
                if (getLoginActivity() != null
                        && getContext().getClass().isAssignableFrom(getLoginActivity())) {
                    caller = 1001;
                } else {
                    caller = 1002;
                }

                ServiceProxyManager pm = ServiceProxyManager.getInstance(getContext());
                // A missing credential throws here, ends in the catch below, and makes the method
                // return false.
                String userName = pm.getCredential().getUserName();

                if (result == 100027) {
                    // password has to be reset
                    showResetPasswordNotification(false);
                    handled = true;
                } else if (result == 100028) {
                    // authentication code required
                    act.showOperationDialog(
                            Constants.TAG_MFA_CODE,
                            OperationDialog.DialogMode.MODE_TEXT.getDialog(getContext())
                                    .setTitle(R.string.enter_auth_code)
                                    .setHint(R.string.hint_auth_code)
                                    .setPositiveButton(android.R.string.ok)
                                    .setNegativeButton(android.R.string.no)
                                    .build()
                    );
                    handled = true;
                } else if (result == 1022) {
                    // user name has to be verified
                    Intent i = new Intent(getContext(), VerificationActivity.class);
                    i.putExtra("uname", userName);
                    i.putExtra(Constants.EX_CALLER, caller);
                    // The verification screen's answer comes back to the activity's
                    // onActivityResult under request code 102.
                    act.startActivityForResult(i, 102);
                    handled = true;
                }
            } catch (Exception e) {
                logger.warn("Failed to handle login result.", e);
            }
        }

        return handled;
    }

    /**
     * Returns without waiting for the login. The result comes later through ApiHelper, whose
     * receiver clears the signing-in flag when the "login" reply arrives.
     */
    public int autoLogin(boolean showLogin) {
        int i;
        UserProfile p = SettingsManager.getActiveUserProfile(context);
        if (p == null) {
            logger.info("No active profile. User has logged out.");

            if (showLogin) {
                closeAndLaunchLogin();
            }

            i = NOT_SIGNED_IN;
        } else {
            logger.debug("Has active profile: {}", JsonUtil.toJsonString(p, true));

            // check credential
            final UserCredential cred = ServiceProxyManager.getInstance(context).getCredential();
            // Counts as signed in only with a credential that reports itself valid and carries a
            // user certificate; anything less goes on to the sign-in path.
            if (cred != null && cred.isValid() && cred.getUserCertificate() != null) {
                i = SIGNED_IN;
            } else {
                final OperationActivity act = getActivity(OperationActivity.class);
                final Long requestId = (act == null ? null : act.getRequestId());

                // When a login is already in flight, only the waiting dialog is shown, so repeated
                // calls do not start a second login.
                if (ApiHelper.getInstance(context).isSigningIn()) {
                    // show signin
                    showSigninDialog(requestId);
                    i = SIGNING_IN;
                } else {
                    // auto sign in
                    if (act != null) {
                        act.dismissOperationDialog();
                    }

                    // get login type
                    String loginType = SettingsManager.getLoginType(context);
                    // With no stored type, the app's own account login is used. That type is not
                    // among the four OAuth providers below, so it skips the token checks.
                    if (TextUtils.isEmpty(loginType)) {
                        loginType = "login_belvivik";
                    }

                    // get oauth token
                    String oauthToken = SettingsManager.getOAuthToken(context, p.getUsername(), loginType);

                    // validate token for box and web login
                    if (loginType.equals("google") ||
                            loginType.equals("facebook") ||
                            loginType.equals("dropbox") ||
                            loginType.equals("box")) {
                        // check token expiry
                        long expiry = SettingsManager.getOAuthTokenExpiryDate(context, p.getUsername(), loginType);
                        logger.debug("expiry date: {}", expiry >= 0 ? new Date(expiry) : "0");
                        // An expiry of 0 or less counts as "no expiry", so only a positive expiry
                        // in the past counts as expired. Only box gets one refresh attempt. The
                        // token and expiry are read again after a successful refresh, so a new
                        // token and date let the check below pass.
                        if ((TextUtils.isEmpty(oauthToken) ||
                                (expiry > 0 && System.currentTimeMillis() >= expiry)) &&
                                "box".equals(loginType)) {
                            // refresh token for box
                            if (BoxSessionHelper.getInstance(context).login(null, true)) {
                                oauthToken = SettingsManager.getOAuthToken(context, p.getUsername(), loginType);
                                expiry = SettingsManager.getOAuthTokenExpiryDate(context, p.getUsername(), loginType);
                                logger.debug("updated expiry date: {}", expiry >= 0 ? new Date(expiry) : "0");
                            }
                        }

                        // Example: an expiry of 1000 with a current time of 2000 fails; an expiry
                        // of 0 with a non-empty token passes. On failure the method returns at
                        // once, before the signing-in flag is set.
                        if (TextUtils.isEmpty(oauthToken) ||
                                (expiry > 0 && System.currentTimeMillis() >= expiry)) {
                            logger.info("OAuth token empty or expired.");

                            if (showLogin) {
                                closeAndLaunchLogin();
                            }

                            return NOT_SIGNED_IN;
                        }
                    }

                    // The flag is set before the service starts, so a call to autoLogin made while
                    // this request runs shows the wait dialog instead of logging in again.
                    ApiHelper.getInstance(context).setSigningIn(true);
                    Intent op =
                            Operations.createIntent(context, getServiceType(), "login", requestId);
                    op.putExtra(Constants.EX_PROVIDER, loginType);
                    op.putExtra(Constants.EX_CALLER, 1002);
                    op.putExtra(Constants.EX_PROFILE, p);
                    op.putExtra(Constants.EX_TOKEN, oauthToken);
                    // The request id comes from the current activity, so the activity's wait
                    // dialog and the later reply share one id.
                    context.startService(op);

                    i = SIGNING_IN;
                }
            }
        }

        return i;
    }

    /**
     * Removes the stored login type and every stored user profile.
     */
    protected void clearLoginCache() {
        SettingsManager.removeLoginType(context);
        SettingsManager.removeAllUserProfiles(context);
    }

    /**
     * With checkOldPwd true, the dialog is titled for a password change and shows the old-password
     * field. With false, as in the reset path of handleLogin, the field is hidden and
     * changePassword uses the stored password as the old one.
     */
    public void showResetPasswordNotification(final boolean checkOldPwd) {
        final OperationActivity act = getActivity(OperationActivity.class);
        if (act != null) {
            // helper and checkOldPwd are set as fields on this instance only. The arguments bundle
            // is what survives a recreated fragment, and onCreateDialog reads the flag back from
            // it.
            ResetPasswordDialog d = new ResetPasswordDialog();
            d.helper = this;
            d.checkOldPwd = checkOldPwd;

            Bundle bundle = new Bundle();
            bundle.putInt(
                    "arg_title",
                    (checkOldPwd ? R.string.button_text_change_password
                            : R.string.login_reset_password));
            bundle.putBoolean("arg_check_old", checkOldPwd);
            d.setArguments(bundle);
            act.showOperationDialog(Constants.TAG_RESET, d);
        }
    }

    /**
     * The password dialog of showResetPasswordNotification. A named public static class, as the
     * support library accepts no other fragment.
     */
    public static class ResetPasswordDialog extends OperationDialog {
        BaseLoginHelper helper;
        boolean checkOldPwd;

        @Override
        @NonNull
        public Dialog onCreateDialog(Bundle bundle) {

            Dialog dialog = super.onCreateDialog(bundle);
            dialog.setContentView(R.layout.reset_password_layout);
            dialog.setTitle(getArguments().getInt("arg_title"));
            checkOldPwd = getArguments().getBoolean("arg_check_old", checkOldPwd);
            // After recreation the field is null, and a plain BaseLoginHelper is built on the
            // activity. Subclass overrides such as getLoginActivity are then not in effect for
            // this dialog's password change.
            if (helper == null) {
                helper = new BaseLoginHelper(getActivity());
            }

            final EditText pwd = (EditText) dialog.findViewById(R.id.et_old_password_field);
            // The old-password field is in the layout in both modes. When hidden, its trimmed text
            // is still passed on, but changePassword ignores it.
            if (checkOldPwd) {
                pwd.setVisibility(View.VISIBLE);
            } else {
                pwd.setVisibility(View.GONE);
            }

            final EditText pwd1 = (EditText) dialog.findViewById(R.id.et_password_field);
            final EditText pwd2 =
                    (EditText) dialog.findViewById(R.id.et_password_confirm_field);

            Button button = (Button) dialog.findViewById(R.id.button_change);
            // The fields are read at click time. All validation and error toasts happen in
            // changePassword, which also dismisses this dialog once the new and confirmation
            // passwords match.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    helper.changePassword(
                            checkOldPwd,
                            StringUtil.trimText(pwd),
                            StringUtil.trimText(pwd1),
                            StringUtil.trimText(pwd2));
                }
            });

            // Restores the text saved by onSaveInstanceState under the keys "pwd", "pwd1" and
            // "pwd2", so a rotation keeps what was typed.
            if (bundle != null) {
                if (bundle.containsKey("pwd")) {
                    pwd.setText(bundle.getString("pwd"));
                }

                if (bundle.containsKey("pwd1")) {
                    pwd1.setText(bundle.getString("pwd1"));
                }

                if (bundle.containsKey("pwd2")) {
                    pwd2.setText(bundle.getString("pwd2"));
                }
            }

            return dialog;
        }

        @Override
        public void onSaveInstanceState(Bundle outState) {
            super.onSaveInstanceState(outState);

            // Reads the live dialog's fields, so the typed text is still present when the fragment
            // is saved.
            Dialog dialog = getDialog();
            EditText pwd = (EditText) dialog.findViewById(R.id.et_old_password_field);
            EditText pwd1 = (EditText) dialog.findViewById(R.id.et_password_field);
            EditText pwd2 = (EditText) dialog.findViewById(R.id.et_password_confirm_field);

            outState.putString("pwd", pwd.getText().toString());
            outState.putString("pwd1", pwd1.getText().toString());
            outState.putString("pwd2", pwd2.getText().toString());
        }
    }

    /**
     * Checks run in order and the first failure stops the method: the old password must match the
     * stored one when asked; the new password and its confirmation must match; then strength is
     * checked. Strength means at least 5 characters and no space. For example, "abcd" fails on
     * length, "ab cde" fails on the space, and "abcde" passes and starts "change_password" behind
     * a wait dialog tied to the activity's request id.
     */
    protected void changePassword(
            final boolean checkOldPwd, String password, final String spwd, final String cspwd) {
        OperationActivity act = getActivity(OperationActivity.class);
        if (act != null) {
            // use the old password if user can't enter one
            String pwd = ServiceProxyManager.getInstance(context).getCredential().getPassword();
            if (checkOldPwd) {
                if (!StringUtil.equal(password, pwd)) {
                    act.showToast(R.string.wrong_password);
                    return;
                }
            } else {
                // In reset mode, the stored password replaces the parameter, so the service always
                // receives the current password as the old one.
                password = pwd;
            }

            if (!StringUtil.equal(spwd, cspwd)) {
                act.showToast(R.string.toast_mismatch_password);
                return;
            }

            // Dismissed before either outcome. The password dialog closes even when the new
            // password is then rejected as weak, and the user has to open it again.
            act.dismissOperationDialog();
            if (spwd.length() >= 5 && spwd.indexOf(' ') == -1) {
                final Long requestId = act.getRequestId();
                act.showOperationDialog(
                        Constants.TAG_CHANGE,
                        OperationDialog.DialogMode.MODE_PROG_INDET
                                .getDialog(act)
                                .setText(R.string.please_wait)
                                .setCancelable(false)
                                .setOperationId(requestId)
                                .build());

                Intent i = Operations.createIntent(context, "change_password", requestId);
                i.putExtra(Constants.EX_OLD_PASSWORD, password);
                i.putExtra(Constants.EX_NEW_PASSWORD, spwd);

                act.startService(i);
            } else {
                act.showOperationDialog(
                        "err",
                        OperationDialog.DialogMode.MODE_ALERT
                                .getDialog(context)
                                .setTitle(R.string.weak_password)
                                .setText(R.string.weak_password_message)
                                .setNeutralButton(android.R.string.ok)
                                .build());
            }
        }
    }

    /**
     * Returns null when there is no activity. Otherwise it returns the id used for the dialog,
     * falling back to the activity's own request id, even if showing the dialog failed.
     */
    public Long showSigninDialog(Long requestId) {
        // show a dialog for waiting
        final OperationActivity act = getActivity(OperationActivity.class);
        Long result;
        if (act == null) {
            result = null;
        } else {
            try {
                // show a dialog for waiting
                act.dismissOperationDialog();

                // check request id
                if (requestId == null) {
                    requestId = act.getRequestId();
                }

                // show dialog
                act.showOperationDialog(
                        Constants.TAG_SIGNING_IN_DIALOG,
                        OperationDialog.DialogMode.MODE_PROG_INDET
                                .getDialog(act)
                                .setText(R.string.signing_in_progress)
                                .setCancelable(false)
                                .setOperationId(requestId)
                                .build());
            } catch (IllegalStateException ise) {
                // activity has been destroyed
                logger.debug("Activity is destroyed.");
            } catch (Exception e) {
                logger.warn("Unable to show signing in dialog.", e);
            }

            result = requestId;
        }

        return result;
    }

    public void closeAndLaunchLogin() {
        closeAndLaunchLogin(null);
    }

    /**
     * The logout operation starts even without an activity; the UI restart below happens only when
     * there is one.
     */
    public void closeAndLaunchLogin(String username) {

        // log out
        context.startService(Operations.createIntent(context, getServiceType(), "logout", null));

        OperationActivity act = getActivity(OperationActivity.class);
        if (act != null) {
            act.dismissOperationDialog();

            // get provider
            String loginType = SettingsManager.getLoginType(act);

            // Cleared because the logout replaces any login in flight; otherwise autoLogin on the
            // new screen would only show the wait dialog.
            act.getApiHelper().setSigningIn(false);
            // restart application
            Intent intent = act.getPackageManager().getLaunchIntentForPackage(act.getPackageName());

            // A configured login activity replaces the app's launch intent as the restart target.
            Class<? extends Activity> loginAct = getLoginActivity();
            if (loginAct != null) {
                intent = new Intent(act, loginAct);
            }

            // CLEAR_TASK together with NEW_TASK drops the whole back stack, so Back can't return
            // to screens that were opened while signed in.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK
                    | Intent.FLAG_ACTIVITY_NEW_TASK);

            // The username is pre-filled only for the app's own account login; OAuth logins get no
            // username extra.
            if (StringUtil.equal("login_belvivik", loginType) && !TextUtils.isEmpty(username)) {
                // put belvivik username for pre-filling
                intent.putExtra(Constants.EX_USERNAME, username);
            }

            act.startActivity(intent);
            act.finish();
        }
    }

    public void signout() {
        // logout of box
        BoxSessionHelper.getInstance(context).logout();

        // The provider and username are read first because the per-user OAuth entries below are
        // keyed by them, and the login type is removed right after.
        String provider = SettingsManager.getLoginType(context);
        String username = SettingsManager.getActiveUserProfile(context).getUsername();
        SettingsManager.removeLoginType(context);
        SettingsManager.removeOAuthUsername(context, provider);
        SettingsManager.removeOAuthToken(context, username, provider);
        SettingsManager.removeOAuthRefreshToken(context, username, provider);
        SettingsManager.removeOAuthTokenExpiryDate(context, username, provider);
        SettingsManager.clearCmpCredentials(context);
        SettingsManager.setCmpToken(context, null);
        SettingsManager.removeAllUserProfiles(context);

        // Calls closeAndLaunchLogin with no username, so the login screen opens without a
        // pre-filled name.
        closeAndLaunchLogin();
    }
}
