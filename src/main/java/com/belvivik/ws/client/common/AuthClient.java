/*
 * Manages a user's login session: it creates the session with a signed login request, renews it
 * (optionally with an MFA code) and deletes it. login, renew and logout all run under loginLock,
 * so only one session change happens at a time, and each first asks the ServiceProxyManager for a
 * server timestamp. A successful login copies the response into the shared UserCredential through
 * updateUserCredential and records lastSessionChange. login and renew use that time to skip server
 * calls while the session is younger than SESSION_VALIDITY, and getSession chooses between
 * reusing, renewing and logging in again.
 */
package com.belvivik.ws.client.common;

import android.text.TextUtils;

import com.belvivik.security.PasswordUtil;
import com.belvivik.util.StatusCode;
import com.belvivik.ws.client.ServiceClient;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.data.CompanySubscriptionInfo;
import com.belvivik.ws.data.ServiceInfo;
import com.belvivik.ws.data.UserSubscriptionInfo;
import com.belvivik.ws.parameter.common.LoginServiceRequest;
import com.belvivik.ws.parameter.common.LoginServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.security.SecureRandom;

/**
 * Client that is responsible for user login.
 */
public class AuthClient extends ServiceClient implements AuthProvider {
    public static final String NAME = "default";

    /**
     * Within this class, lastTimestampTime and timeDiff are only ever reset to zero, in
     * resetTimestamp.
     */
    protected long lastTimestampTime = 0;
    protected long timeDiff = 0;
    protected long clockValidity = 600000L;

    /**
     * Time in milliseconds of the last successful login or renewal; it stays zero until one
     * succeeds.
     */
    private long lastSessionChange = 0;

    /**
     * Shared by login, renew and logout so that their session changes never interleave.
     */
    private final Object loginLock = new Object();

    public long getLastSessionChange() {
        return lastSessionChange;
    }

    private void setLastSessionChange(long lastSessionChange) {
        this.lastSessionChange = lastSessionChange;
    }

    public AuthClient(ServiceProxyManager manager) {
        super(manager);
    }

    /**
     * If a session exists and the last request was within SESSION_TIMEOUT, it is reused. Otherwise
     * renewal is tried, and login() runs when renewal fails or there is no session. renew() and
     * login() themselves return true without a server call while lastSessionChange is within
     * SESSION_VALIDITY.
     */
    public boolean getSession() {
        if (!isInitialized()) {
            return false;
        }
        logger.debug("Creating session");
        if (hasSession()) {
            long now = System.currentTimeMillis();
            long last = sLAST_REQUEST_TIME.getTime();
            if ((now - last) < SESSION_TIMEOUT) { // Session is still fresh.
                logger.debug("Session is still valid.");
                return true;
            }
            logger.debug("Session is stale, have to renew. Trying now");
            if (renew()) {
                logger.info("Session renewed.");
                return true;
            }
        }
        if (login()) {
            logger.info("login successful.");
            return true;
        }
        logger.warn("Login failed {}.", getLastStatusMessage());
        return false;
    }

    /**
     * A null or empty argument leaves the stored name or password unchanged, so login(null, null)
     * retries with the existing credential.
     */
    public boolean login(String username, String password) {
        if (!TextUtils.isEmpty(username)) {
            getUserCredential().setUserName(username);
        }
        if (!TextUtils.isEmpty(password)) {
            getUserCredential().setPassword(password);
        }
        return login();
    }

    @Override
    public boolean login() {
        return login(false);
    }

    /**
     * With forced false, an existing session younger than SESSION_VALIDITY is kept as it is;
     * forced true always performs a new login. Returns false while MFA is still pending, even
     * though the credential has already been updated.
     */
    public boolean login(boolean forced) {
        if (!isInitialized()) {
            return false;
        }
        try {
            synchronized (loginLock) {
                if (hasSession()) {
                    if (!forced) {
                        long now = System.currentTimeMillis();
                        if ((now - getLastSessionChange()) < SESSION_VALIDITY) {
                            return true; // Session is still fresh.
                        }
                    }
                }
                UserCredential cred = getUserCredential();
                // The old session is cleared first, so every failure below leaves the credential
                // without a session.
                cred.clearSession();
                long ts = manager.getTimestamp(cred.getUserName());
                if (ts <= 0) {
                    status = 100004;
                    return false;
                }
                logger.info("Timestamp:{}, user:{}", ts, cred.getUserName());
                SecureRandom rng = new SecureRandom();
                // The nonce is the decimal text of a random double in [0, 1), such as "0.123...",
                // and it travels with the timestamp in the signed auth string.
                String nonce = String.valueOf(rng.nextDouble());
                logger.debug("Nonce generated : {}", nonce);
                LoginServiceRequest.Create p = new LoginServiceRequest.Create();
                p.setUserCredential(cred);
                p.setNonce(nonce);
                p.setTimestamp(ts);
                String text = p.getAuthString();
                logger.debug("Login AuthString created.");
                // The HMAC key is the salted password hash followed by the endpoint key, with the
                // user name as the third argument. The result is also kept in the inherited
                // signature field.
                String hashed_pass = PasswordUtil.hashPassword(cred.getSalt(), cred.getPassword());
                signature = ce.simplePbHmac(text, hashed_pass + cred.getEndpointKey(),
                        cred.getUserName());
                p.setSignature(signature);
                logger.info("Endpoint: {}", cred.getEndpointId());
                logger.debug("Proof created.");
                LoginServiceResult.Create r = getResult(p, LoginServiceResult.Create.class);
                if (r == null) {
                    return false;
                }
                // User status is recorded even when the login status is non-zero.
                cred.setUserStatus(r.userStatus);
                logger.info("Response status : {} ({})", r.getStatus(), StatusCode.toString(r.getStatus()));

                if (r.getStatus() != 0) {
                    logger.warn("Failed to login.");
                    return false;
                }

                updateUserCredential(cred, r);

                // By this point updateUserCredential has stored the session data and set status
                // 100028. renew(mfaCode) clears the pending flag once the server accepts the code.
                if (r.mfaPending == Boolean.TRUE) {
                    // Need to check MFA code.
                    logger.debug(" *** MFA required.");
                    return false;
                }
                logger.debug(" *** MFA not required.");
            }
        } catch (Exception e) {
            logger.warn("Failed to login.", e);
            status = 100007;
            return false;
        }
        logger.info("Login successful.");
        return true;
    }

    public void resetTimestamp() {
        lastTimestampTime = 0;
        timeDiff = 0;
        getUserCredential().setTimestamp(0);
    }

    @Override
    public boolean logout() {
        if (!isInitialized()) {
            return false;
        }
        if (manager == null) {
            logger.error("Manager must be set");
            status = 100002;
            return false;
        }
        try {
            synchronized (loginLock) {
                // With no session there is nothing to delete, so this counts as success.
                if (!hasSession()) {
                    return true;
                }
                long ts = manager.getTimestamp();
                if (ts <= 0) {
                    status = 100004;
                    return false;
                }
                LoginServiceRequest.Delete p = new LoginServiceRequest.Delete();
                LoginServiceResult.Delete r = getResult(p, LoginServiceResult.Delete.class);
                // Local session state, timestamp and signature are cleared whether the server
                // reply is missing, failing or successful.
                getUserCredential().clearSession();
                timestamp = 0;
                signature = null;
                if (r == null) {
                    return false;
                }
                logger.debug("Response status: {} ({})", r.getStatus(), StatusCode.toString(r.getStatus()));
                if (r.getStatus() != 0) {
                    logger.warn("Unable to logout: status={}", StatusCode.toString(r.getStatus()));
                    return false;
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to logout.", e);
            return false;
        }
        return true;
    }

    @Override
    public boolean renew() {
        return renew(false, null);
    }

    @Override
    public boolean renew(Long mfaCode) {
        return renew(false, mfaCode);
    }

    public boolean renew(boolean forced, Long mfaCode) {
        if (!isInitialized()) {
            return false;
        }
        try {
            synchronized (loginLock) {
                if (!hasSession()) {
                    return false;
                }
                // A forced call or an MFA code always goes to the server. Otherwise a session
                // changed within SESSION_VALIDITY is reported as valid without a request.
                boolean renewSession = forced || (mfaCode != null);
                long now = System.currentTimeMillis();
                if (!renewSession && (now - getLastSessionChange()) < SESSION_VALIDITY) {
                    return true;
                }
                // Unlike login, a missing timestamp here returns false without setting status in
                // this method.
                if (manager.getTimestamp() <= 0) {
                    return false;
                }
                LoginServiceRequest.Update p = new LoginServiceRequest.Update();
                p.setMfaCode(mfaCode);
                LoginServiceResult.Update r = getResult(p, LoginServiceResult.Update.class);
                if (r == null) {
                    return false;
                }
                if (r.getStatus() != 0) {
                    logger.warn("Unable to rewnew session: status={}", StatusCode.toString(r.getStatus()));
                    return false;
                }
                // Only the session key is replaced; the session ID and the other credential fields
                // stay as login set them.
                getUserCredential().setSessionKey(r.skey);
                setLastSessionChange(System.currentTimeMillis());
                if (mfaCode != null) {
                    logger.info("MFA code verified successfully.");
                    getUserCredential().setMfaPending(false);
                }
            }
        } catch (Exception e) {
            logger.warn("Failed to renew session.", e);
            return false;
        }
        logger.info("Session renewed successfully.");
        return true;
    }

    @Override
    public String getName() {
        return NAME;
    }

    /**
     * Copies a login result into cred and does nothing if either argument is null. Subscriptions
     * are first linked to their ServiceInfo by service ID: a subscription for "s1" gets
     * r.serviceInfo.get("s1"), and one with no matching entry keeps its current info. Fields are
     * then assigned directly, so null values in r overwrite existing ones, including the profile.
     */
    public void updateUserCredential(UserCredential cred, LoginServiceResult.Create r) {
        if (cred == null || r == null) {
            return;
        }

        if (r.companySubscriptions != null && r.serviceInfo != null) {
            for (CompanySubscriptionInfo sub: r.companySubscriptions) {
                ServiceInfo info = r.serviceInfo.get(sub.getServiceId());
                if (info != null) {
                    sub.setServiceInfo(info);
                }
            }
        }
        if (r.userSubscriptions != null && r.serviceInfo != null) {
            for (UserSubscriptionInfo sub: r.userSubscriptions) {
                ServiceInfo info = r.serviceInfo.get(sub.getServiceId());
                if (info != null) {
                    sub.setServiceInfo(info);
                }
            }
        }

        cred.certId = r.certId;
        cred.passphrase = r.pass;
        cred.sessionId = r.sid;
        cred.sessionKey = r.skey;
        cred.companyId = r.companyId;
        cred.circleId = r.circleId;
        cred.userId = r.userId;
        cred.role = r.role;
        cred.services = r.services;
        cred.userProfileInfo = r.profile;
        cred.companyCertificateInfo = r.companyCertificateInfo;
        cred.companySubscriptions = r.companySubscriptions;
        cred.userSubscriptions = r.userSubscriptions;

        cred.setMfaPending(r.mfaPending);
        if (cred.getMfaPending() == Boolean.TRUE) {
            logger.info("MFA code required.");
            status = 100028;
        }
        // This also restarts the SESSION_VALIDITY window that login and renew check.
        setLastSessionChange(System.currentTimeMillis());
    }
}
