/*
 * Runs the sign-in screen, which collects credentials by several routes: email and password,
 * signup, Google, Facebook, Dropbox or Box OAuth, and a gateway account picked from the token app.
 * The email/password, signup, gateway and Facebook routes end in startLogin, which packs the
 * credentials into a "login" intent for the service and shows a progress dialog. The result comes
 * back through the @OpHandler("login") method and then handleLoginStatus, which opens the files
 * screen or just finishes. Every operation dialog carries a tag, and onClick(DialogInterface)
 * branches on that tag. The username, password and sign-in request id survive recreation through
 * onSaveInstanceState and onCreate.
 */
package com.belvivik.cloak.ui;

import android.accounts.AccountManager;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.box.androidsdk.content.auth.BoxAuthentication;
import com.belvivik.cloak.CloakOperations;
import com.belvivik.cloak.CloakService;
import com.belvivik.cloak.R;
import com.belvivik.cloak.ui.widget.ApiConfigDialog;
import com.belvivik.cloak.ui.widget.OAuthSelectDialog;
import com.belvivik.cloak.utils.LoginHelper;
import com.belvivik.cloak.utils.UserPreferences;
import com.belvivik.data.CmpTokenWrapper;
import com.belvivik.db.tables.UserProfile;
import com.belvivik.ui.OpHandler;
import com.belvivik.ui.OperationDialog;
import com.belvivik.ui.SignupActivity;
import com.belvivik.ui.oauth.BoxSessionHelper;
import com.belvivik.ui.oauth.GetDropboxUsernameTask;
import com.belvivik.ui.oauth.GetUsernameTask;
import com.belvivik.ui.oauth.LoginStarter;
import com.belvivik.ui.oauth.OAuthHelper;
import com.belvivik.ui.util.Constants;
import com.belvivik.ui.util.IntentHelper;
import com.belvivik.ui.util.PropertyChangeListener;
import com.belvivik.ui.util.PropertyUtils;
import com.belvivik.ui.util.TokenHelper;
import com.belvivik.util.CmpUtil;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.PhoneUtils;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.StatusCode;
import com.belvivik.util.StringUtil;
import com.belvivik.util.Utils;
import com.belvivik.ws.client.ServiceApi;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.transaction.TaskExecutor;
import com.dropbox.client2.DropboxAPI;
import com.dropbox.client2.android.AndroidAuthSession;
import com.dropbox.client2.session.AppKeyPair;
import com.facebook.AppEventsLogger;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.UiLifecycleHelper;
import com.facebook.model.GraphUser;
import com.facebook.widget.FacebookDialog;
import com.facebook.widget.LoginButton;
import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.AccountPicker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.Date;
import java.util.List;

/**
 * Acts as the click listener for its own views and for its operation dialogs, listens for
 * "gateway" property changes, and serves as the LoginStarter that OAuth helpers call back into.
 */
public class LoginActivity extends CloakActivity implements View.OnClickListener, PropertyChangeListener, LoginStarter {

    /**
     * Scope string passed to GetUsernameTask when asking for the Google token of the picked
     * account.
     */
    private final static String SCOPE = "oauth2:openid email";

    //Google login request codes
    private static final int REQUEST_CODE_PICK_ACCOUNT = 601;
    /**
     * Used for the Play Services error dialog; its result either finishes the screen on cancel or
     * retries getUsername.
     */
    private static final int REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR = 602;
    private static final int REQUEST_CODE_USER_RECOVERABLE_AUTH = 603;
    /**
     * The account picker for token-app accounts returns under this code, and onActivityResult then
     * turns the account into a gateway token.
     */
    private static final int REQUEST_CODE_CMP_GATEWAY_SELECT = 604;
    // signup request code
    private static final int REQUEST_CODE_SIGN_UP = 101;


    // Other fields
    private LoginHelper loginHelper;
    /**
     * Holds the last trimmed username field value, set by checkUsername, signup results, the
     * launching intent or saved state; startLogin validates it for "login_belvivik".
     */
    private String userName;
    /**
     * Sent as-is in the login intent, so startLogin blanks it for the OAuth login types.
     */
    private String password;
    /**
     * Shown in the API config label; holds the full service URL in dev builds.
     */
    private String ipAddress;
    private boolean sendResult = false; //True when started by another activity than the files screen.
    private UiLifecycleHelper uiHelper;

    private ImageView ivBelvivikLogo;
    private EditText etPassword;
    private AutoCompleteTextView etUserName;
    private Button btSignIn;
    private ImageButton btOAuthSelect;
    private Button btOAuthSignIn;
    private FacebookLoginButton btFacebook;
    private TextView apiConfig;
    private TextView gateway;
    private TextView tvForgotPwd;
    private TextView tvSignUp;

    /**
     * Google account chosen in the picker; while it is null, every Google path opens the picker
     * first.
     */
    private String mEmail;

    /**
     * Id of the sign-in progress dialog returned by LoginHelper; it is saved across recreation so
     * a rebuilt screen reattaches to the same login operation.
     */
    private Long signinRequestId;
    /**
     * Passed to BoxSessionHelper.login so Box auth results reach this activity as the
     * LoginStarter.
     */
    private BoxAuthentication.AuthListener boxAuthListener = new BoxSessionHelper.SimpleAuthListener(this);


    /**
     * Routes each returned request code to its flow; codes not listed here go to the Facebook
     * lifecycle helper, which is how Facebook login results reach the session callback.
     */
    @Override
    protected void onActivityResult(int reqCode, int resCode, Intent data) {
        logger.debug("onActivityResult reqCode:{}", reqCode);
        super.onActivityResult(reqCode, resCode, data);
        switch (reqCode) {
            // Signup hands back the new email and password, which fill the fields and then sign in
            // straight away with the normal login type.
            case REQUEST_CODE_SIGN_UP:
                if (resCode == RESULT_OK) {
                    userName = data.getStringExtra("email");
                    password = data.getStringExtra("password");
                    etUserName.setText(userName);
                    etPassword.setText(password);
                    startLogin("login_belvivik", null);
                }
                break;
            case REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR:
                if (resCode == RESULT_CANCELED) {
                    showToast(R.string.install_play_service);
                    finish();
                } else {
                    getUsername();
                }
                break;
            case REQUEST_CODE_USER_RECOVERABLE_AUTH:
                getUsername();
                break;
            case REQUEST_CODE_PICK_ACCOUNT:
                if (resCode == RESULT_OK) {
                    // The picker returns the account name; getUsername then starts the token
                    // lookup for it.
                    mEmail = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    getUsername();
                } else if (resCode == RESULT_CANCELED) {
                    showToast(R.string.pick_account);
                }
                break;
            case REQUEST_CODE_CMP_GATEWAY_SELECT:
                if (resCode == RESULT_OK) {
                    // Resolves the picked token-app account into a gateway token wrapper; a null
                    // wrapper means the account can't be used and nothing is stored.
                    String accnt = data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME);
                    CmpTokenWrapper w = CmpUtil.getTokenWrapper(accnt, null);
                    if (w == null) {
                        showToast(R.string.invalid_gateway_account);
                    } else {
                        TokenHelper.setCmpToken(this, w);
                        startLogin("login_cmp", null);
                    }
                } else if (resCode == RESULT_CANCELED) {
                    logger.debug("User cancelled gateway account selection. Restore to default.");
                    // Cancelling clears the stored gateway token, so later logins use the default
                    // gateway.
                    TokenHelper.setCmpToken(this, null);
                }
                break;
            default:
                // Facebook's helper must see unmatched results or its session never opens;
                // dialogCallback only logs the outcome.
                uiHelper.onActivityResult(reqCode, resCode, data, dialogCallback);
        }

    }

    /**
     * Builds the helpers, restores state and the stored API, then wires the views last because
     * setupViews reads userName, password and ipAddress.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features have to be requested before the content view is set, so this runs ahead
        // of super.onCreate and setContentView.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        loginHelper = new LoginHelper(this);
        uiHelper = new UiLifecycleHelper(this, callback);
        // The Facebook lifecycle helper needs the saved state to restore a pending session.
        uiHelper.onCreate(savedInstanceState);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setContentView(R.layout.login_screen);
        // Saved state wins over the launch intent; the intent only pre-fills a non-empty username
        // on a fresh start.
        if (savedInstanceState != null) {
            userName = savedInstanceState.getString(Constants.EX_USERNAME);
            password = savedInstanceState.getString(Constants.EX_PASSWORD);
            // The id is stored only when non-null, so its presence is checked rather than reading
            // a default of 0.
            if (savedInstanceState.containsKey(Constants.STAT_SIGNIN_REQUEST_ID)) {
                signinRequestId = savedInstanceState.getLong(Constants.STAT_SIGNIN_REQUEST_ID);
            }
        } else {
            Intent i = getIntent();
            if (i != null) {
                String user = i.getStringExtra(Constants.EX_USERNAME);
                if (!TextUtils.isEmpty(user)) {
                    this.userName = user;
                }
            }
        }

        ComponentName cn = getCallingActivity();
        sendResult = (cn != null && !CloakFilesActivity.class.isAssignableFrom(cn.getClass()));
        // The API is kept as a JSON setting; when it is missing or fails to parse, api is null,
        // the proxy keeps its current API and setupViews falls back to the default URL.
        String apiStr = SettingsManager.getString(this, "belvivik_api");
        ServiceApi api = JsonUtil.forJsonString(apiStr, ServiceApi.class);
        if (api != null) {
            ServiceProxyManager.getInstance(this).setServiceApi(api);
            this.ipAddress = api.getServiceUrl(null);
        }

        setupViews();
    }

    /**
     * Click target for choosing a gateway; it needs Play Services for the account picker and
     * otherwise only shows a toast.
     */
    public void setupGateway(View view) {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            showToast(R.string.install_play_service);
        } else {
            pickGateway();
        }
    }

    public void setupApi(View view) {
        ApiConfigDialog dialog = new ApiConfigDialog(this);
        showOperationDialog(Constants.TAG_API_CONFIG, dialog);
    }

    public void selectOAuthProvider(View view) {
        OAuthSelectDialog dialog = new OAuthSelectDialog(this);
        showOperationDialog(Constants.TAG_OAUTH_SELECT, dialog);
    }

    private void setOAuthSignInButtonImage(String provider) {
        OAuthHelper.updateOAuthButton(this, btOAuthSignIn, provider);
    }

    /**
     * Saves the chosen provider both as the OAuth provider and as the login type, updates the
     * button image, and starts that provider's login at once.
     */
    private void handleSelectedOAuthProvider(OperationDialog dlg) {
        if (dlg != null && dlg instanceof OAuthSelectDialog) {
            OAuthSelectDialog d = (OAuthSelectDialog) dlg;
            String provider = d.getProvider();
            setOAuthSignInButtonImage(provider);
            SettingsManager.setOAuthProvider(this, provider);
            SettingsManager.setLoginType(this, provider);
            startOAuthLogin();
        }
    }

    /**
     * The entered values become the API only in dev builds; outside them api stays null and
     * updateApiConfigUI does nothing.
     */
    private void validateApiConfig(OperationDialog dlg) {
        if (dlg != null && dlg instanceof ApiConfigDialog) {
            ApiConfigDialog d = (ApiConfigDialog) dlg;
            ServiceApi api = null;
            if (Utils.DEV_ENV) {
                api = new ServiceApi();
                api.protocol = d.getProtocol();
                api.host = d.getApiHost();
                api.port = d.getApiPort();
                api.app = d.getServlet();
                // A blank host leaves the proxy's API unchanged, yet the label is still updated
                // from the entered values.
                if (!TextUtils.isEmpty(api.host)) {
                    ServiceProxyManager.getInstance(this).setServiceApi(api);
                }
            }
            updateApiConfigUI(api);
        }
    }

    /**
     * Dev builds show the full service URL, others only the host; a null api leaves the label
     * alone.
     */
    private void updateApiConfigUI(ServiceApi api) {
        if (api != null) {
            if (Utils.DEV_ENV) {
                this.ipAddress = api.getServiceUrl(null);
            } else {
                this.ipAddress = api.host;
            }
            this.apiConfig.setText(this.ipAddress);
            setLockIconVisibility(api);
        }
    }

    /**
     * The lock icon is shown unless the protocol is "http" in any letter case; a null api or
     * protocol also shows the lock.
     */
    private void setLockIconVisibility(ServiceApi api) {
        if ((api != null && api.protocol != null && api.protocol.equalsIgnoreCase("HTTP"))) {
            this.apiConfig.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
        } else {
            this.apiConfig.setCompoundDrawablesWithIntrinsicBounds(R.drawable.icon_lock_small, 0, 0, 0);
        }
    }


    /**
     * Reached when the service finishes a "login" operation; the caller code 1001 matches the one
     * startLogin puts in its intent, so logins started elsewhere are ignored.
     */
    @OpHandler("login")
    public void handleLogin(Intent i) {
        this.dismissOperationDialog();
        if (i.getIntExtra(Constants.EX_CALLER, 0) == 1001) {
            /* only handle login results of logins started by this activity */
            int status = i.getIntExtra(Constants.EX_STATUS, 100007);
            logger.debug("Has login status {}", StatusCode.toString(status));
            handleLoginStatus(status);
        }
    }

    /**
     * The result goes to LoginHelper first; only status 0 leaves the screen, opening the files
     * activity unless this screen was started to return a result, and finishing in both cases.
     */
    private void handleLoginStatus(int status) {
        dismissOperationDialog();
        loginHelper.handleLogin(status);
        if (status == 0) {
            if (!sendResult) {
                Intent intent = new Intent();
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                intent.setClass(this, CloakFilesActivity.class);
                startActivity(intent);
            }
            finish();
        }
    }

    /**
     * Reached when the "forgot_password" request started from the forgot dialog completes; status
     * 0 shows the success text, any other status shows the error text followed by the status name.
     */
    @OpHandler("forgot_password")
    public void handleForgotPwd(Intent i) {
        this.dismissOperationDialog();
        int status = i.getIntExtra(CloakService.EX_STATUS, 0);
        String message = getString(R.string.reset_password_success);
        if (status != 0) {
            message = getString(R.string.error_while_resetting_password) + " " + StatusCode.toString(status);
        }
        OperationDialog.Builder b = OperationDialog.DialogMode.MODE_ALERT.getDialog(this);
        b.setTitle(status == 0 ? R.string.forgot_password : R.string.error)
                .setText(message)
                .setNeutralButton(android.R.string.ok);
        this.showOperationDialog(Constants.TAG_FORGOT_SUCCESS, b.build());
    }

    /**
     * After a successful password change, the new password fills the field and a login starts with
     * the stored login type; a failure only shows an error dialog.
     */
    @OpHandler("change_password")
    public void handleChangePassword(Intent i) {
        this.dismissOperationDialog();
        int status = CloakService.getStatus(i);
        String pass = i.getStringExtra(Constants.EX_NEW_PASSWORD);
        if (status != 0) {
            showErrorDialog(Constants.TAG_ERR_DIALOG, status);
        } else {
            this.password = pass;
            etPassword.setText(pass);
            startLogin(null, null);
        }
    }

    /**
     * Stores exactly the keys that onCreate restores, and hands the rest to the Facebook helper.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(Constants.EX_USERNAME, this.userName);
        outState.putString(Constants.EX_PASSWORD, this.password);
        if (signinRequestId != null) {
            outState.putLong(Constants.STAT_SIGNIN_REQUEST_ID, signinRequestId);
        }
        this.uiHelper.onSaveInstanceState(outState);
    }

    /**
     * Common entry for every login: it resolves the login type, checks the credentials for that
     * type, then sends the "login" intent to the service; mfa carries a second-factor code on a
     * retry.
     */
    @Override
    public void startLogin(String loginType, Long mfa) {
        logger.debug("Starting login. type={}, mfa={}", loginType, mfa);
        // Only one sign-in runs at a time; a second request just shows a toast.
        if (getApiHelper().isSigningIn()) {
            logger.debug("Already signing in.");
            showToast(R.string.signing_in_progress);
            return;
        }
        // A null or empty type means "reuse the stored type"; an explicit type is stored and
        // committed for the next attempt and for onResume.
        if (TextUtils.isEmpty(loginType)) {
            loginType = SettingsManager.getLoginType(this);
            // With no stored type, for example after sign-out, nothing is started.
            if (StringUtil.isNullOrEmpty(loginType)) {
                logger.debug("No login type. user has signed out.");
                return;
            }
        } else {
            SettingsManager.setLoginType(this, loginType);
            SettingsManager.commit(this);
        }
        String username = "";
        String token = "";
        // Types not listed here fall through with empty username and token; "login_cmp" does this
        // on purpose, since the gateway token was stored beforehand.
        switch (loginType) {
            case "login_cmp":
                break;
            case "google":
            case "facebook":
            case "dropbox":
            case "box":
                // The OAuth username and token are read back from the settings the provider flows
                // stored; a missing one of either aborts silently.
                username = SettingsManager.getOAuthUsername(this, loginType);
                logger.debug("username:{}", username);
                logger.debug("loginType:{}", loginType);
                token = SettingsManager.getOAuthToken(this, username, loginType);
                logger.debug("has token:{}", !StringUtil.isNullOrEmpty(token));
                if (StringUtil.isNullOrEmpty(token) || StringUtil.isNullOrEmpty(username)) {
                    logger.info("No token or username.");
                    return;
                }
                long expiry = SettingsManager.getOAuthTokenExpiryDate(this, username, loginType);
                logger.debug("expiry date: {}", expiry > 0 ? new Date(expiry) : "0");
                // An expiry of 0 counts as no expiry; for example, an expiry of 1000 checked when
                // the clock reads 1500 aborts, while 0 always goes on.
                if (expiry > 0 && System.currentTimeMillis() >= expiry) {
                    logger.warn("Token expired.");
                    return;
                }
                this.password = "";
                break;
            case "login_belvivik":
                // Invalid email and weak password go through handleLoginStatus with their own
                // status codes, so LoginHelper reports them like server results.
                if (!StringUtil.isValidEmail(this.userName)) {
                    handleLoginStatus(1023);
                    return;
                }
                username = this.userName;
                if (StringUtil.isWeakPassword(this.password)) {
                    handleLoginStatus(1024);
                    return;
                }
                break;
        }

        //track last active
        updateLastActive();
        //show waiting dialog
        showSigninDialog();
        Intent intent = CloakOperations.createIntent(this, "login", signinRequestId);
        intent.putExtra(Constants.EX_USERNAME, username);
        intent.putExtra(Constants.EX_PASSWORD, password);
        intent.putExtra(Constants.EX_PROVIDER, loginType);
        intent.putExtra(Constants.EX_TOKEN, token);
        // Marks the request as started here; handleLogin only accepts results carrying this value.
        intent.putExtra(Constants.EX_CALLER, 1001);
        if (mfa != null) {
            intent.putExtra(Constants.EX_MFA_CODE, mfa);
        }
        startService(intent);
    }

    /**
     * The helper returns the dialog's request id; keeping it means a later call reuses the same id
     * instead of creating a new one.
     */
    public void showSigninDialog() {
        this.signinRequestId = this.loginHelper.showSigninDialog(this.signinRequestId);
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning false means no options menu is shown on this screen.
        return false;
    }

    /**
     * Trims the field into userName as a side effect, so the field value is what startLogin
     * validates; an invalid email shows a toast and returns false.
     */
    private boolean checkUsername() {
        boolean z = false;
        userName = StringUtil.trimText(etUserName);
        if (!StringUtil.isValidEmail(userName)) {
            showToast(R.string.error_invalid_email);
        } else {
            z = true;
        }
        return z;
    }

    /**
     * Like checkUsername, this copies the trimmed field into password before checking it, so a
     * weak password is still stored but login isn't started.
     */
    private boolean checkPassword() {
        boolean z = false;
        this.password = StringUtil.trimText(etPassword);
        if (StringUtil.isWeakPassword(password)) {
            showToast(R.string.weak_password_message);
        } else {
            z = true;
        }
        return z;
    }

    /**
     * Finds the views, fills them from the restored state, and attaches listeners; it ends by
     * re-showing the progress dialog when a sign-in is still running after recreation.
     */
    private void setupViews() {
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        this.btSignIn = (Button) this.findViewById(R.id.button_sign_in);
        this.btOAuthSelect = (ImageButton) this.findViewById(R.id.button_oauth_provider_select);
        this.btOAuthSignIn = (Button) this.findViewById(R.id.button_oauth_sign_in);
        this.btFacebook = (FacebookLoginButton) this.findViewById(R.id.button_facebook_sign_in);
        this.etUserName = (AutoCompleteTextView) this.findViewById(R.id.text_username);
        this.etPassword = (EditText) this.findViewById(R.id.text_password);
        this.apiConfig = (TextView) this.findViewById(R.id.api_config);
        this.gateway = (TextView) this.findViewById(R.id.gateway);
        this.ivBelvivikLogo = (ImageView) this.findViewById(R.id.image_belvivik_logo);

        this.tvForgotPwd = (TextView) this.findViewById(R.id.forgot_password);
        this.tvSignUp = (TextView) this.findViewById(R.id.sign_up);
        this.tvForgotPwd.setOnClickListener(this);
        this.tvSignUp.setOnClickListener(this);
        if (!TextUtils.isEmpty(this.userName)) {
            this.etUserName.setText(userName);
        }
        if (!TextUtils.isEmpty(this.password)) {
            this.etPassword.setText(this.password);
        }
        // With no stored API, the proxy's default API gives the URL shown in dev builds.
        if (TextUtils.isEmpty(this.ipAddress)) {
            ServiceApi api = ServiceProxyManager.getInstance(this).getDefaultApi();
            this.ipAddress = api.getServiceUrl(null);
        }


        this.etUserName.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkUsername();
                }
            }
        });

        etUserName.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // A null event comes from an IME action button; otherwise only an Enter (key code
                // 66) key-down (action 0) counts, and returning true consumes it.
                boolean z = event == null || (event.getAction() == 0 && event.getKeyCode() == 66);
                if (z) {
                    // A valid username moves focus on to the password; an invalid one keeps focus
                    // here so the user can correct it.
                    if (checkUsername()) {
                        etPassword.requestFocus();
                    } else {
                        etUserName.requestFocus();
                    }
                }
                return z;
            }
        });

        this.etPassword.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    checkPassword();
                }
            }
        });

        this.etPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean z = event == null || (event.getAction() == 0 && event.getKeyCode() == 66);
                if (z) {
                    // Enter in the password field signs in only when the password check passes;
                    // the username was checked when its field lost focus.
                    if (checkPassword()) {
                        startLogin("login_belvivik", null);
                    } else {
                        etPassword.requestFocus();
                    }
                }
                return z;
            }
        });

        this.btSignIn.setOnClickListener(this);
        this.btOAuthSelect.setOnClickListener(this);
        this.btOAuthSignIn.setOnClickListener(this);
        // Restores the button image for the provider saved from an earlier selection.
        String provider = SettingsManager.getOAuthProvider(this);
        setOAuthSignInButtonImage(provider);

        this.btFacebook.setReadPermissions("email");
        this.btFacebook.setUserInfoChangedCallback(new LoginButton.UserInfoChangedCallback() {

            @Override
            public void onUserInfoFetched(GraphUser user) {

                // Runs once Facebook has fetched the user: the email, token and expiry are stored
                // under "facebook" and committed before facebookLogin, because startLogin reads
                // them back from settings.
                if (user != null) {
                    Session session = Session.getActiveSession();
                    logger.debug("Facebook userInfoChangedCallback has token:{}", !TextUtils.isEmpty(session.getAccessToken()));
                    logger.debug("Facebook userInfoChangedCallback expiry:{}", session.getExpirationDate().toString());
                    logger.debug("Facebook userInfoChangedCallback permissions:{}", session.getPermissions().toString());
                    logger.debug("Facebook userInfoChangedCallback username:{}", user.getProperty("email"));
                    SettingsManager.setLoginType(LoginActivity.this, "facebook");
                    SettingsManager.setOAuthUsername(LoginActivity.this, (String) user.getProperty("email"), "facebook");
                    SettingsManager.setOAuthToken(LoginActivity.this, (String) user.getProperty("email"), "facebook", session.getAccessToken());
                    SettingsManager.setOAuthTokenExpiryDate(LoginActivity.this, (String) user.getProperty("email"), "facebook", session.getExpirationDate().getTime());
                    SettingsManager.commit(LoginActivity.this);
                    facebookLogin();
                }
            }
        });

        this.ivBelvivikLogo.setOnClickListener(this);
        // Users stored on the device feed the username autocomplete; the adapter is attached only
        // when it has at least one name.
        List<UserProfile> ups = SettingsManager.getUsersOnDevice(this);
        if (ups != null && ups.size() > 0) {
            ArrayAdapter<String> aa = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1);
            for (UserProfile up : ups) {
                aa.add(up.getUsername());
            }
            if (aa.getCount() > 0) {
                this.etUserName.setAdapter(aa);
            }
        }
        updateGatewayView();
        if (getApiHelper().isSigningIn()) {
            showSigninDialog();
        }
    }

    /**
     * Outside dev builds the gateway and API labels are hidden; in dev builds the gateway code
     * shows only when non-empty and the API label gets the lock icon and URL.
     */
    private void updateGatewayView() {
        if (!Utils.DEV_ENV) {
            this.gateway.setVisibility(View.INVISIBLE);
            this.apiConfig.setVisibility(View.GONE);
        } else {
            String gw = TokenHelper.getGatewayCode(this);
            logger.debug("Has gateway from settings manager: {}", gw);
            this.gateway.setText(gw);
            if (!TextUtils.isEmpty(gw)) {
                this.gateway.setVisibility(View.VISIBLE);
            } else {
                this.gateway.setVisibility(View.GONE);
            }
            ServiceApi api = ServiceProxyManager.getInstance(this).getServiceApi();
            setLockIconVisibility(api);
            if (Utils.DEV_ENV) {
                this.apiConfig.setText(this.ipAddress);
            } else {
                this.apiConfig.setText(api.host);
                if (!TextUtils.isEmpty(gw)) {
                    apiConfig.setVisibility(View.GONE);
                } else {
                    apiConfig.setVisibility(View.VISIBLE);
                }
            }
        }
    }

    /**
     * Only logs the outcome of Facebook dialogs that finish through onActivityResult.
     */
    private FacebookDialog.Callback dialogCallback = new FacebookDialog.Callback() {

        @Override
        public void onError(FacebookDialog.PendingCall pendingCall, Exception error, Bundle data) {
            if (error != null) {
                logger.error("Facebook dialog exception: ", error);
            } else {
                logger.error("Facebook dialog callback failed without exception.");
            }
        }

        @Override
        public void onComplete(FacebookDialog.PendingCall pendingCall, Bundle data) {
            logger.debug("Facebook dialog Success!");
        }
    };

    /**
     * Session callback that the Facebook helper calls on each state change; the work is done in
     * onSessionStateChange.
     */
    private Session.StatusCallback callback = new Session.StatusCallback() {
        @Override
        public void call(Session session, SessionState state, Exception exception) {
            logger.debug("Session state={}", state);
            if (exception != null) {
                logger.warn("Exception: ", exception);
            }
            onSessionStateChange(session, state, exception);
            logger.debug("Finished status callback.");
        }
    };


    /**
     * Handles clicks only for the dialog that is current right now, branching on its tag; tags
     * that match no branch just close the dialog.
     */
    @Override
    public void onClick(DialogInterface dlg, int identifier) {
        OperationDialog odialog = this.getOperationDialog();
        if (odialog != null && odialog.getDialog() == dlg) {
            String tag = odialog.getStringTag();
            // On the error dialog, cancel leaves the screen with RESULT_CANCELED and the positive
            // button retries with the stored login type.
            if (tag.equals(Constants.TAG_ERROR)) {
                this.dismissOperationDialog();
                switch (identifier) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                    case DialogInterface.BUTTON_POSITIVE:
                        startLogin(null, null);
                        break;
                }
            } else if (tag.equals(Constants.TAG_MFA_CODE)) {
                switch (identifier) {
                    case DialogInterface.BUTTON_POSITIVE:
                        String text = odialog.getText();
                        // The code must be non-empty and all digits before it is parsed and sent
                        // as the mfa argument; otherwise the dialog stays open and a toast
                        // explains why.
                        if (!TextUtils.isEmpty(text) && TextUtils.isDigitsOnly(text)) {
                            Long mfacode = Long.parseLong(text);
                            dismissOperationDialog();
                            this.startLogin(null, mfacode);
                        } else {
                            showMfaInvalidToast();
                        }
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                        this.dismissOperationDialog();
                        setResult(RESULT_CANCELED);
                        finish();
                        break;
                }
            } else if (tag.equals(Constants.TAG_RESET)) {
                // close dialog
                dismissOperationDialog();
            } else if (tag.equals(Constants.TAG_FORGOT) && identifier == DialogInterface.BUTTON_POSITIVE) {
                // The entered email is read before the text dialog closes; a progress dialog with
                // a fresh request id replaces it, and the service result later reaches
                // handleForgotPwd.
                String email = odialog.getText();
                this.dismissOperationDialog();
                Long requestId = getRequestId();
                showOperationDialog(
                        Constants.TAG_FORGOT,
                        OperationDialog.DialogMode.MODE_PROG_INDET.getDialog(this)
                                .setText(R.string.resetting_password)
                                .setOperationId(requestId)
                                .setCancelable(false)
                                .build());
                startService(CloakOperations.createIntent(this, "forgot_password", requestId)
                        .putExtra(Constants.EX_USERNAME, email)
                );

            } else if (tag.equals(Constants.TAG_EMAIL_VERIFY)) {
                this.dismissOperationDialog();
                switch (identifier) {
                    case DialogInterface.BUTTON_POSITIVE:
                        startLogin(null, null);
                        break;
                }
            } else if (tag.equals(Constants.TAG_API_CONFIG)) {
                // Positive applies the entered API; neutral restores the default API, clears the
                // gateway token and refreshes the label; the dialog closes either way.
                if (identifier == DialogInterface.BUTTON_POSITIVE) {
                    validateApiConfig(odialog);
                } else if (identifier == DialogInterface.BUTTON_NEUTRAL) {
                    logger.debug("setting default api/gateway.");
                    ServiceProxyManager pm = ServiceProxyManager.getInstance(this);
                    ServiceApi api = pm.getDefaultApi();
                    pm.setServiceApi(api);
                    TokenHelper.setCmpToken(this, null);
                    updateApiConfigUI(api);
                }
                this.dismissOperationDialog();
            } else if (tag.equals(Constants.TAG_MOBILE_TOKEN)) {
                // Positive opens the store page of the token app; this branch leaves the dialog's
                // closing to the dialog itself.
                if (identifier == DialogInterface.BUTTON_POSITIVE) {
                    IntentHelper.openPlayStore(this, "com.belvivik.token");
                } else {
                    logger.debug("User canceled token installation");
                }
            } else if (tag.equals(Constants.TAG_OAUTH_SELECT)) {
                this.dismissOperationDialog();
                if (identifier == DialogInterface.BUTTON_POSITIVE) {
                    handleSelectedOAuthProvider(odialog);
                }
            } else {
                this.dismissOperationDialog();
            }
        }
    }

    /**
     * Starts the saved provider's flow, falling back to Google (and saving it) when none is
     * chosen; the login type is set to the provider first so startLogin and onResume act on it.
     */
    public void startOAuthLogin() {
        String oauthProvider = SettingsManager.getOAuthProvider(this);
        if (StringUtil.isNullOrEmpty(oauthProvider)) {
            oauthProvider = "google";
            SettingsManager.setOAuthProvider(this, "google");
            Drawable img = this.getContext().getResources().getDrawable(R.drawable.google_button);
            btOAuthSignIn.setCompoundDrawablesWithIntrinsicBounds(img, null, null, null);
        }
        logger.debug("Starting sign in with provider: {}", oauthProvider);
        SettingsManager.setLoginType(this, oauthProvider);
        if (oauthProvider.equals("google")) {
            // The first Google login needs Play Services and an account pick; later ones go
            // straight to the username lookup for the remembered account.
            if (mEmail == null) {
                if (checkPlayServices()) {
                    pickGoogleAccount();
                }
            } else {
                getUsername();
            }
        } else if (oauthProvider.equals("facebook")) {
            showSigninDialog();
            // Clicking the Facebook button starts Facebook's own login; the session and user-info
            // callbacks then lead to startLogin.
            this.btFacebook.performClick();
        } else if (oauthProvider.equals("dropbox")) {
            showSigninDialog();
            // The Dropbox session is kept in LoginHelper because authentication continues in
            // another app, and onResume finishes it using this same object.
            AppKeyPair appKeyPair = new AppKeyPair(UserPreferences.Dropbox.getAppKey(), UserPreferences.Dropbox.getAppSecret());
            AndroidAuthSession session = new AndroidAuthSession(appKeyPair);
            loginHelper.setMDBApi(new DropboxAPI<AndroidAuthSession>(session));
            AndroidAuthSession dsession = (AndroidAuthSession) loginHelper.getMDBApi().getSession();
            dsession.startOAuth2Authentication(this);
        } else if (oauthProvider.equals("box")) {
            startBoxAuthentication();
        }
    }

    /**
     * Shows the progress dialog with a new id, not signinRequestId, then starts Box login with the
     * shared listener.
     */
    private void startBoxAuthentication() {
        logger.debug("Start box login.");
        loginHelper.showSigninDialog(null);
        BoxSessionHelper.getInstance(this).login(boxAuthListener);
    }

    @Override
    public void onClick(View v) {
        // The logo opens the API config dialog in dev builds and the gateway picker in others; the
        // sign-in button needs both field checks to pass.
        switch (v.getId()) {
            case R.id.image_belvivik_logo:
                if (Utils.DEV_ENV) {
                    setupApi(v);
                } else {
                    setupGateway(v);
                }
                break;
            case R.id.button_oauth_provider_select:
                selectOAuthProvider(v);
                break;
            case R.id.button_oauth_sign_in:
                startOAuthLogin();
                break;
            case R.id.button_sign_in:
                if (this.checkUsername() && this.checkPassword()) {
                    startLogin("login_belvivik", null);
                }
                break;
            case R.id.sign_up:
                Intent intent = new Intent(this, SignupActivity.class);
                startActivityForResult(intent, REQUEST_CODE_SIGN_UP);
                break;
            case R.id.forgot_password:
                showForgotPasswordDialog();
                break;
        }
    }

    @Override
    protected boolean isLockable() {
        return false;
    }

    /**
     * Fetches the Google username of the picked account, picking an account first if none is set.
     */
    private void getUsername() {
        // With no account yet, the picker opens and its result calls back into this method; the
        // lookup itself needs a network connection.
        if (mEmail == null) {
            pickGoogleAccount();
        } else {
            if (PhoneUtils.isNetworkAvailable(this)) {
                GetUsernameTask gUnameTask = new GetUsernameTask(this, mEmail, SCOPE);
                gUnameTask.execute();
            } else {
                showToast(R.string.no_network);
            }
        }
    }

    /**
     * Looks up the Dropbox username for the token from onResume, with the same network check as
     * the Google lookup.
     */
    private void getDropboxUsername(String token, DropboxAPI<AndroidAuthSession> mDBApi) {
        if (PhoneUtils.isNetworkAvailable(this)) {
            GetDropboxUsernameTask dbUnameTask = new GetDropboxUsernameTask(this, token, mDBApi);
            dbUnameTask.execute();
        } else {
            showToast(R.string.no_network);
        }
    }

    /**
     * Limits the picker to Google accounts and always shows the chooser; the result arrives under
     * REQUEST_CODE_PICK_ACCOUNT.
     */
    private void pickGoogleAccount() {
        String[] accountTypes = new String[]{"com.google"};
        Intent intent = AccountPicker.newChooseAccountIntent(null, null,
                accountTypes, true, null, null, null, null);
        startActivityForResult(intent, REQUEST_CODE_PICK_ACCOUNT);
    }

    /**
     * Needs Play Services for the picker; a recoverable error shows Google's dialog, and any other
     * error does nothing here.
     */
    private void pickGateway() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                showGoogleError(status);
            }
        } else {
            // The token app is present when its scan activity can be resolved; only then can its
            // accounts be picked, otherwise a dialog offers to install it.
            if (IntentHelper.isActivityAvailable(this, "com.belvivik.token.SCAN")) {
                String[] accountTypes = new String[]{"com.belvivik.token"};
                Intent intent = AccountPicker.newChooseAccountIntent(null, null, accountTypes, true, null, null, null, null);
                startActivityForResult(intent, REQUEST_CODE_CMP_GATEWAY_SELECT);
            } else {
                OperationDialog.Builder b = OperationDialog.DialogMode.MODE_ALERT.getDialog(this)
                        .setText(R.string.mobile_token_not_installed)
                        .setCancelable(true)
                        .setPositiveButton(R.string.install_mobile_token)
                        .setNegativeButton(R.string.button_text_cancel);
                showOperationDialog(Constants.TAG_MOBILE_TOKEN, b.build());
            }
        }
    }

    @Override
    protected void onResume() {
        // The Facebook helper must see each resume; after that, the stored login type decides what
        // to resume.
        super.onResume();
        this.uiHelper.onResume();
        // With no stored login type, the normal Belvivik login is assumed, so none of the provider
        // branches run.
        String loginType = SettingsManager.getLoginType(this);
        if (StringUtil.isNullOrEmpty(loginType)) {
            loginType = "login_belvivik";
        }
        if (loginType.equals("google")) {
            checkPlayServices();
        } else if (loginType.equals("facebook")) {
            dismissOperationDialog();
            AppEventsLogger.activateApp(this);
        } else if (loginType.equals("dropbox")) {
            dismissOperationDialog();
            DropboxAPI<AndroidAuthSession> mDBApi = loginHelper.getMDBApi();

            if (mDBApi == null) {
                // Returning here also skips the gateway refresh and property registration at the
                // end of this method.
                return;
            }
            AndroidAuthSession session = mDBApi.getSession();

            // Dropbox returns here after the browser or app flow; authentication is finished only
            // when the session reports success, and a failure while finishing is logged and
            // dropped.
            if (session.authenticationSuccessful()) {
                try {
                    session.finishAuthentication();
                    String accessToken = session.getOAuth2AccessToken();
                    getDropboxUsername(accessToken, mDBApi);
                } catch (IllegalStateException e) {
                    logger.error("Error finishing oauth auth and getting token with Dropbox", e);
                }
            }
        } else if (loginType.equals("box")) {
            logger.debug("in onResume Box");
        }
        updateGatewayView();
        // Registered while the screen is in the foreground so propertyChanged can refresh the
        // gateway label; onPause removes it.
        PropertyUtils.register(this, "gateway");
    }

    @Override
    public void onPause() {
        super.onPause();
        this.uiHelper.onPause();
        // unregister from property change notifications
        PropertyUtils.remove(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        this.uiHelper.onDestroy();
    }

    /**
     * An opened session starts the Facebook login; a closed one logs a sign-out event and lets
     * LoginHelper close and relaunch the login.
     */
    private void onSessionStateChange(Session session, SessionState state, Exception exception) {
        if (state.isOpened()) {
            facebookLogin();
        } else if (state.isClosed()) {
            FlurryAgent.logEvent("evt_sign_out");
            loginHelper.closeAndLaunchLogin();
        }
    }

    /**
     * startLogin runs only for an open active session, since it relies on the token stored from
     * that session.
     */
    private void facebookLogin() {
        Session session = com.facebook.Session.getActiveSession();

        if (session != null && session.isOpened()) {
            startLogin("facebook", null);
        }
    }

    private boolean hasPublishPermission() {
        Session session = Session.getActiveSession();
        return session != null && session.getPermissions().contains("publish_actions");
    }


    private void showMfaInvalidToast() {
        showToast(R.string.mfa_must_be_number);
    }

    /**
     * Cancelling the reset dialog logs out through the proxy on a background task, which keeps the
     * network work off the UI thread.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        OperationDialog odialog = this.getOperationDialog();
        if (odialog != null && odialog.getDialog() == dialog) {
            String tag = odialog.getStringTag();
            if (tag.equals(Constants.TAG_RESET)) {
                TaskExecutor.submit(this, new Runnable() {
                    @Override
                    public void run() {
                        ServiceProxyManager pm = ServiceProxyManager.getInstance(LoginActivity.this);
                        pm.logout();
                    }
                });
            }
        }
    }

    /**
     * Returns true only when Play Services is available; a recoverable error shows Google's fix
     * dialog and anything else shows a not-supported toast.
     */
    private boolean checkPlayServices() {
        boolean z = false;
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
        if (status != ConnectionResult.SUCCESS) {
            if (GooglePlayServicesUtil.isUserRecoverableError(status)) {
                showGoogleError(status);
            } else {
                showToast(R.string.device_not_supported);
            }
        } else {
            z = true;
        }
        return z;
    }

    /**
     * The dialog's result returns under REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR.
     */
    private void showGoogleError(int code) {
        Dialog d = GooglePlayServicesUtil.getErrorDialog(code, this, REQUEST_CODE_RECOVER_FROM_PLAY_SERVICES_ERROR);
        d.show();
    }

    /**
     * Pre-fills the current username; the positive button is handled by the TAG_FORGOT branch in
     * onClick(DialogInterface).
     */
    private void showForgotPasswordDialog() {
        OperationDialog.Builder b = OperationDialog.DialogMode.MODE_TEXT.getDialog(this)
                .setTitle(R.string.forgot_password)
                .setText(userName)
                .setHint(R.string.enter_email_address);
        showOperationDialog(Constants.TAG_FORGOT, b.build());
    }

    @Override
    public void propertyChanged(String name, Object newValue) {
        logger.debug("Property changed: {} = {}", name, newValue);
        // Only "gateway" changes, matched in any letter case, refresh the view.
        if ("gateway".equalsIgnoreCase(name)) {
            this.updateGatewayView();
        }
    }
}
