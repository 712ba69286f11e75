/*
 * Runs named operations requested through intents and reports each outcome as a local broadcast.
 * onStartCommand passes each intent to runOperation, which rejects an empty name, the do_nothing
 * name, and non-local operations while the network is down, then looks up the handler method in
 * callbacks. The handler runs through TaskExecutor after the preprocess hook. Its returned Intent
 * goes to sendResult, which merges the request extras, stamps the status, request id and operation
 * as the action, and also broadcasts service_error for a nonzero status. Handlers marked with
 * OpHandler cover login, logout, password change and reset, signup, and email verification.
 */
package com.belvivik.ui;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.belvivik.data.CmpTokenWrapper;
import com.belvivik.db.tables.UserProfile;
import com.belvivik.ui.util.ApiHelper;
import com.belvivik.ui.util.Constants;
import com.belvivik.ui.util.OperationHelper;
import com.belvivik.ui.util.Operations;
import com.belvivik.util.PhoneUtils;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.StatusCode;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.util.CommonAuthenticator;
import com.belvivik.ws.data.UserRegistrationInfo;
import com.belvivik.ws.proxy.GcmRegHandler;
import com.belvivik.ws.proxy.PasswordProxy;
import com.belvivik.ws.proxy.ServiceProxy;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.UserRegistrationProxy;
import com.belvivik.ws.proxy.VerificationProxy;
import com.belvivik.ws.proxy.parameter.RegisterUserResult;
import com.belvivik.ws.proxy.transaction.TaskExecutor;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonService extends Service {
	
	/* Operations in here don't require a network connection. */
	private static Set<String> LOCAL_OPS = new HashSet<>();
	static {
		LOCAL_OPS.add("logout");
	}
		
	protected Logger logger = LoggerFactory.getLogger(getClass());

		
	/**
	 * Maps an operation name to the handler method that runOperation invokes reflectively on this
	 * service with the request intent; a name with no entry is answered with status 100007.
	 */
	private Map<String, Method> callbacks = new HashMap<String, Method>();
	
	private boolean registered = false;
	
	private final IBinder binder = new ServiceBinder();
	
	
	public CommonService() {
		// Called in the constructor, so it runs before any onStartCommand or bind can dispatch an
		// operation.
		OperationHelper.initService(this);
	}
	
	
	public Map<String, Method> getCallbacks() {
		return callbacks;
	}
	
	
	public boolean isRegistered() { return registered; }
	
	public void setRegistered(boolean registered) { this.registered = registered; }

	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	
	
    /**
     * Proxy mode that doLogin applies before logging in; subclasses override it to choose another
     * mode, and this class always returns CLOAK.
     */
    protected ServiceProxyManager.ProxyMode getServiceProxyMode() { return ServiceProxyManager.ProxyMode.CLOAK; }
   
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		int result;
		// A null intent arrives when the system restarts the sticky service after killing it;
		// there is nothing to run then, so the service asks not to be restarted again.
		if(intent != null){
			runOperation(intent);
			result = START_STICKY;
		}else{
			result = START_NOT_STICKY;
		}
		return result;
	}

	
	public void runOperation(Intent intent) {
		final Intent res = new Intent();
		final String op = Operations.getOperation(intent);
		logger.debug("Servicing OP: {}", op);
		
		// Starts at 100007; each check below sets its own code before throwing so the catch block
		// can report it.
		int stat = 100007;
		final Method m;
		try {		
			if(TextUtils.isEmpty(op)) {
				stat = 100002;
				throw new RuntimeException("Operation cannot be empty.");
			}
			
			// do_nothing ends with status 0, so the catch block skips the warning and sendResult
			// broadcasts a plain status-0 result with no service_error.
			if(op.equals("do_nothing")) {
				stat = 0;
				throw new RuntimeException("Operation is DO_NOTHING.");
			}
			
			if(!LOCAL_OPS.contains(op) && !PhoneUtils.isNetworkAvailable(this)) {
				stat = 100004;
				throw new RuntimeException("Network is required but not available.");
			}
			
			m = getCallbacks().get(op);
			
			if(m == null) {
				stat = 100007;
				throw new RuntimeException("No method found to handle " + op);
			}

		} catch(Exception ex1) {
			if(stat != 0) {
				logger.warn("Could not handle operation.", ex1);
			}
			setStatus(res, stat);
			sendResult(res, intent, op);
			return;
		}

		// Captured under a name because inside the anonymous Runnable, this refers to the Runnable
		// and not the service.
		final CommonService service = this;
		
		Runnable run = new Runnable() {

			@Override
			public void run() {

				int stat = 0;
				// A nonzero value from the preprocess hook is sent back as the status, and the
				// handler is never invoked.
				int preStat = preprocess(intent, op);
				if(preStat != 0) {
					Intent res = new Intent();
					res.putExtra(Constants.EX_STATUS, preStat);
					sendResult(res, intent, op);
					return;
				}
					
				Intent result = null;
				
				try {
					// Reflection passes the request intent as the only argument, so a handler must
					// take a single Intent and return an Intent.
					result = (Intent) m.invoke(service, intent);
				}catch(Exception ex) {
					logger.error("Error in Operation : | ", op);
					ex.printStackTrace();
					RuntimeException ex1 = new RuntimeException();
					ex1.initCause(ex);
					// The wrapped exception is rethrown only after the finally block below has
					// already sent a result.
					throw ex1;
				} finally {
					// Covers both a handler that returned null and one that threw, so the caller
					// always receives a broadcast, with status 100007 in those cases.
					if(result == null && stat == 0) {
						result = new Intent();
						result.putExtra(Constants.EX_STATUS, 100007);
					}
					sendResult(result, intent, op);
				}
			}};
			
		TaskExecutor.submit(this, run);
	}
	
	protected void sendResult(@NonNull Intent res, @NonNull Intent req, 
			@NonNull String op) {

		// The status is read before the request extras are merged, because putExtras would
		// overwrite it with any EX_STATUS the request carried; the saved value is written back
		// afterwards.
		int status = res.getIntExtra(Constants.EX_STATUS, 0);
		
		res.putExtras(req.getExtras());
		res.putExtra(Constants.EX_STATUS, status);
		// Echoes the request id, or -1 when the request had none, so listeners can match a
		// response to its request.
		res.putExtra(Constants.EX_REQUEST_ID, req.getLongExtra(Constants.EX_REQUEST_ID, -1));
		res.setAction(op);
		
		sendLocalBroadcast(res);
		
		// Any nonzero status also goes out on the shared service_error action, carrying only the
		// status and request id, for receivers that watch all failures.
		if(status != 0) {
			// Send an error broadcast
			Intent er = new Intent("service_error");
			er.putExtra(Constants.EX_STATUS, status);
			er.putExtra(Constants.EX_REQUEST_ID, req.getLongExtra(Constants.EX_REQUEST_ID, -1));
			
			sendLocalBroadcast(er);
		}
		
	}
	
	protected void sendLocalBroadcast(Intent intent) {
	
		logger.debug("Sending broadcast : op={}, stat={}", intent.getAction(), 
				intent.getIntExtra(Constants.EX_STATUS, 0));
		// LocalBroadcastManager delivers only to receivers registered in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
		
	}
	
	
	/**
	 * 
	 * Hook run before the operation handler is invoked. Subclasses may
	 * override it, for example for <p>authorization</p> or <p>validation</p>.
	 * 
	 * @param intent
	 * @param op
	 * 
	 * @return HTTP error or {@link StatusCode}, 0
	 * if everything went OK.
	 */
	protected int preprocess(Intent intent, String op) {
		return 0;
	}
	
	

	public static long getRequestId(@NonNull Intent intent) {
		// Returns 0 when the intent carries no request id.
		return intent.getLongExtra(Constants.EX_REQUEST_ID, 0);
	}
	
	public static int getStatus(@NonNull Intent intent) {
		return intent.getIntExtra(Constants.EX_STATUS, 0);
	}
	
	public static Intent setStatus(@NonNull Intent intent, int stat) {
		return intent.putExtra(Constants.EX_STATUS, stat);
	}
	
	public static Intent setStatus(@NonNull Intent intent, @NonNull ServiceProxy proxy) {
		// Uses the status the proxy recorded for its most recent call.
		return setStatus(intent, proxy.getLastStatus());
	}
	
	
	
	// <------------------------------------------------------------------------------>
	// User login - logout operations
	@OpHandler("login")
	public @NonNull Intent doLogin(@NonNull Intent intent) {

    	Intent res = new Intent();
    	int stat = 0;

        // Marks sign-in as in progress; the finally block clears it on every path, including
        // exceptions.
        ApiHelper.getInstance(this).setSigningIn(true);

    	try {

            String provider = intent.getStringExtra(Constants.EX_PROVIDER);
    		UserProfile up = intent.getParcelableExtra(Constants.EX_PROFILE);

    		String username = intent.getStringExtra(Constants.EX_USERNAME);
    		String pass = intent.getStringExtra(Constants.EX_PASSWORD);
    		String token = intent.getStringExtra(Constants.EX_TOKEN);

            logger.trace("Login with username={}, provider={}",
                    username, provider);

            // The provider decides the service mode: facebook, google, dropbox and box select
            // OAUTH, login_cmp selects CMP, and anything else, including a missing provider,
            // selects DEFAULT.
            if (provider == null) {
                logger.warn("Provider not set. use default.");
                provider = "login_belvivik";
            }

            switch (provider) {
                case "facebook":
                case "google":
                case "dropbox":
                case "box":
                    ServiceProxyManager.setServiceMode(ServiceProxyManager.ServiceMode.OAUTH);
                    break;

                case "login_cmp":
                    ServiceProxyManager.setServiceMode(ServiceProxyManager.ServiceMode.CMP);
                    break;

                case "login_belvivik":
                default:
                    logger.warn("Login type was empty. Use default.");
                    ServiceProxyManager.setServiceMode(ServiceProxyManager.ServiceMode.DEFAULT);
            }

            // A profile extra, when present, overrides the username and password extras.
            if (up != null) {
                username = up.getUsername();
                pass = up.getPassword();
            }

            Long mfa = null;

            // The MFA code stays null unless the extra is present, so a missing code can be told
            // apart from a code of 0.
            if (intent.hasExtra(Constants.EX_MFA_CODE)) {
                mfa = intent.getLongExtra(Constants.EX_MFA_CODE, 0);
            }

            ServiceProxyManager pm = ServiceProxyManager.getInstance(this);
            ServiceProxyManager.setProxyMode(getServiceProxyMode());

            ServiceProxyManager.ServiceMode serviceMode = ServiceProxyManager.getServiceMode();

            if (serviceMode == ServiceProxyManager.ServiceMode.CMP) {

                CmpTokenWrapper w = SettingsManager.getCmpToken(this);

                // CMP mode logs in with the stored CMP token instead of a username, and fails with
                // status 100007 when no token is stored.
                if (w == null) {
                    stat = 100007;
                    throw new RuntimeException("Cmp token account not found.");
                }

                pm.setCmpToken(w);

            } else {

                if (TextUtils.isEmpty(username)) {
                    stat = 1003;
                    throw new RuntimeException("Username cannot be empty.");
                }

                if (serviceMode == ServiceProxyManager.ServiceMode.DEFAULT) {
                    if (StringUtil.isWeakPassword(pass)) {
                        stat = 1003;
                        throw new RuntimeException("Password is empty or weak.");
                    }
                } else if (serviceMode == ServiceProxyManager.ServiceMode.OAUTH) {

                    // An expiry of 0 or less never counts as expired. For example, an expiry of
                    // 1000 with the current time at 1000 or later fails with 1003, as does an
                    // empty token.
                    long expiry = SettingsManager.getOAuthTokenExpiryDate(this, username, provider);
                    logger.debug("expiry date: {}",
                            expiry >= 0 ?
                                    new Date(expiry) :
                                    "0");

                    if (TextUtils.isEmpty(token) ||
                            (expiry > 0 &&
                                    System.currentTimeMillis() >= expiry
                            )) {
                        stat = 1003;
                        throw new RuntimeException("OAuth token is empty or expired.");
                    }

                    pm.setOAuthToken(provider, token);
                }

            }

            // Credentials are set in every mode, including CMP, where they may be null.
            pm.setCredential(username, pass);

            String cloakAppsClientId = getString(R.string.cloak_apps_client_id);
            String cloakAppsClientKey = getString(R.string.cloak_apps_client_key);

            // Client credentials are applied only when both resource strings are non-empty.
            if (!TextUtils.isEmpty(cloakAppsClientId) &&
                    !TextUtils.isEmpty(cloakAppsClientKey)) {
                pm.setClientCredential(cloakAppsClientId, cloakAppsClientKey);
            }

            CommonAuthenticator instance = CommonAuthenticator.getInstance(this);
            instance.setMfaCode(mfa);

            // A nonzero login status is returned as it is, without throwing; GCM registration
            // happens only when the status is 0.
            stat = instance.login();

            logger.debug("Login status: {}", StatusCode.toString(stat));
            if (stat == 0) {
                logger.debug("Register GCM.");
                GcmRegHandler.register(this, getString(R.string.gcm_sender_id));
            }
    	} catch(Exception ex) {
    		logger.warn("Exception: ", ex);
    		// Keeps a code set by a validation failure, such as 1003; an exception that left stat
    		// at 0 becomes 100007.
    		if(stat == 0) stat = 100007;
    	} finally {
    		res.putExtra(Constants.EX_STATUS, stat);
    		// The caller extra is echoed into the response, defaulting to 0.
    		int caller = intent.getIntExtra(Constants.EX_CALLER, 0);
    		res.putExtra(Constants.EX_CALLER, caller);

            ApiHelper.getInstance(this).setSigningIn(false);
    	}
    	return res;
	}
	
	@OpHandler("logout")
	public @NonNull Intent doLogout(@Nullable Intent intent) {

        logger.debug("Unregister GCM.");
        // Runs without a network check because logout is in LOCAL_OPS; the intent is never read,
        // so it may be null.
        GcmRegHandler.unregister(this);

		Intent res = new Intent();
		
		CommonAuthenticator.logout(this);
		ApiHelper.teardown();
		ServiceProxyManager.teardown();
        // Stops the service after its state is torn down; the returned result is still broadcast
        // by runOperation.
        stopSelf();
		
		res.putExtra(Constants.EX_STATUS, 0);
		
		return res;
	}
	
	/**
	 * Change belvivik password.
	 */
	@OpHandler("change_password")
	public @NonNull Intent changePassword(@NonNull Intent intent) {
		
		Intent res = new Intent();

		String oldpwd = intent.getStringExtra(Constants.EX_OLD_PASSWORD);
		String newpwd = intent.getStringExtra(Constants.EX_NEW_PASSWORD);

        // Compare old password to that of credential.
		String pwd = ServiceProxyManager.getInstance(this).getCredential().getPassword();

		int status = 0;
		// The checks run in order: a missing or wrong old password gives 100002, an unchanged
		// password gives 0 without contacting the server, and a weak new password gives 1024; only
		// otherwise is the server asked.
		if(TextUtils.isEmpty(oldpwd) || !StringUtil.equal(oldpwd, pwd)) {
			logger.warn("Old password is incorrect.");
			status = 100002;
		} else if(StringUtil.equal(oldpwd, newpwd)) {
			logger.info("Old password is the same as new password. nothing to do.");
		} else if(StringUtil.isWeakPassword(newpwd)) {
			logger.warn("New password is too weak.");
			status = 1024;
		} else {
			status = CommonAuthenticator.getInstance(this).changePassword(newpwd);
			logger.info("Change password on server: {}", StatusCode.toString(status));
		}
		
		res.putExtra(Constants.EX_STATUS, status);
		
		return res;
	}
	
	/**
	 * Forgot password operation, try to reset our password on the 
	 * server.
	 * 
	 */
	@OpHandler("forgot_password")
	public @NonNull Intent forgotPassword(@NonNull Intent intent) {
		
		String username = intent.getStringExtra(Constants.EX_USERNAME);
		
		ServiceProxyManager spm = ServiceProxyManager.getInstance(this);
		
		// Falls back to the stored credential's username, and returns status 2006 when neither
		// exists.
		if(TextUtils.isEmpty(username)) {
			username = spm.getCredential().getUserName();
			if(TextUtils.isEmpty(username)) {
				return setStatus(new Intent(), 2006);
			}
		}
		
		PasswordProxy pp = spm.getPasswordProxy();
		
		int status = pp.reset(username);
		
		return setStatus(new Intent(), status);
	}
	

	
	/**
	 * Register a new user.
	 * 
	 * @param intent - the intent containing the data
	 * @return a feedback intent
	 */
	@OpHandler("signup")
	public @NonNull Intent signup(@NonNull Intent intent) {

		Intent res = new Intent();
		
		String uname = intent.getStringExtra(Constants.EX_USERNAME);
		String code = intent.getStringExtra(Constants.EX_SIGNUP_CODE);
		String password = intent.getStringExtra(Constants.EX_PASSWORD);
		boolean newsletter = intent.getBooleanExtra(Constants.EX_RECEIVE_UPDATE, false);
		UserRegistrationInfo.ServiceType serviceType = StringUtil.getEnum(UserRegistrationInfo.ServiceType.class, 
						intent.getStringExtra(Constants.EX_SERVICE_TYPE));
		
		// When getEnum yields null, the type follows the proxy mode: KRYPTOS mode gives KRYPTOS,
		// and every other mode gives CLOAK.
		if(serviceType == null) {
			if(ServiceProxyManager.getProxyMode() == ServiceProxyManager.ProxyMode.KRYPTOS) {
				serviceType = UserRegistrationInfo.ServiceType.KRYPTOS;
			} else {
				serviceType = UserRegistrationInfo.ServiceType.CLOAK;
			}
		}
		
		UserRegistrationProxy p = ServiceProxyManager.getInstance(this).getRegistrationProxy();
		
		RegisterUserResult r = p.register(serviceType, uname, code, newsletter, password);
		// EX_USER_EXISTS is set only when the proxy returned a result, while the status always
		// comes from the proxy's last status.
		if(r != null) {
			res.putExtra(Constants.EX_USER_EXISTS, r.isUserExists());
		}
		
		setStatus(res, p);
		return res;
	}
	
	/**
	 * Send (or re-send) a verification email to the specified address.
	 * 
	 */
	@OpHandler("send_verification_email")
	public @NonNull Intent requestVerificationMail(@NonNull Intent intent) {
		
		String email = intent.getStringExtra(Constants.EX_EMAIL);
		
		Intent result = null;
		
		if(TextUtils.isEmpty(email)) {
			logger.warn("Email cannot be empty.");
			result = setStatus(new Intent(), 1023);
			
		} else {
			VerificationProxy vp = ServiceProxyManager.getInstance(this).getVerificationProxy();
			int status = vp.requestEmail(email);
			// The verification timestamp is updated only on status 0; an empty address gives 1023
			// without any request being sent.
			if(status == 0) {
				SettingsManager.updateVerificationEmailTimestamp(this, email);
			}
			result = setStatus(new Intent(), status);
		}
		
		return result;
	}
	
	@OpHandler("email_verify")
	public @NonNull Intent verifyAccount(@NonNull Intent intent) {
		
		// The email extra is passed to verify as the account name, together with the verification
		// code.
		String uname = intent.getStringExtra(Constants.EX_EMAIL);
		String code = intent.getStringExtra(Constants.EX_VERIFICATION_CODE);
		
		VerificationProxy vp = ServiceProxyManager.getInstance(this).getVerificationProxy();
		
		int status = vp.verify(uname, code);
		
		return setStatus(new Intent(), status);
	}
	
	
	/**
	 * Binder handed to clients that bind; getService returns this service instance directly, so it
	 * works only for clients in the same process.
	 */
	public class ServiceBinder extends Binder {
		
		public CommonService getService() { return CommonService.this; }
	}
	
}
