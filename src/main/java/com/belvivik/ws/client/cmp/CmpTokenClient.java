/*
 * Obtains CMP service tokens and performs CMP token authentication. requestToken checks its
 * arguments, encrypts the password with the server's RSA public key from the CMP parameters, and
 * posts a token request. tokenAuth builds a CmpAuthRequest with a fresh nonce from the stored CMP
 * credential and signs it through getTokenSignature. It sends the request with a server timestamp
 * and, on a zero result status, copies session, profile and subscription data into the shared
 * UserCredential. getTokenSignature first asks an Android account of type com.belvivik.token to
 * sign, and falls back to an HMAC over the stored password. Failures leave a code in the inherited
 * status field and return null or false.
 */
package com.belvivik.ws.client.cmp;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.os.Bundle;
import android.text.TextUtils;

import com.belvivik.config.CmpServiceConfig;
import com.belvivik.enumeration.CmpAuthMethod;
import com.belvivik.security.CryptoEngine;
import com.belvivik.util.CmpUtil;
import com.belvivik.util.StatusCode;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.CmpServiceClient;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.cmp.params.CmpAuthRequest;
import com.belvivik.ws.data.UserProfileInfo;
import com.belvivik.ws.parameter.cmp.CmpServiceRequest;
import com.belvivik.ws.parameter.cmp.CmpServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.io.UnsupportedEncodingException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class CmpTokenClient extends CmpServiceClient {
    public CmpTokenClient(ServiceProxyManager manager) {
        super(manager);
    }

    /**
     * Request for CMP service token.
     * @return token request result, or null on failure.
     */
    public CmpServiceResult.TokenRequest requestToken(String systemId, String userId, String password) {
        // Every early exit returns this null, so the caller reads status to learn why the request
        // failed.
        CmpServiceResult.TokenRequest r = null;

        if (StringUtil.isNullOrEmpty(systemId) || StringUtil.isNullOrEmpty(userId) || StringUtil.isNullOrEmpty(password)) {
            logger.warn("User ID and password cannot be empty.");
            status = 100002;
            return r;
        }

        // checkConfig is inherited; on false this method returns without setting status itself, so
        // any code comes from that check.
        if (!checkConfig()) {
            return r;
        }

        // Get CMP service parameters.
        CmpServiceConfig params = getUserCredential().getCmpParams();
        if (params == null) {
            logger.warn("No CMP service parameter found.");
            status = 8010;
            return r;
        }

        // The key is checked before encryption so that CryptoEngine.encrypt is never called
        // without one.
        if (params.getRsaPubilcKey() == null) {
            logger.warn("Server public key was not set.");
            status = 100007;
            return r;
        }

        // Encrypt password.
        byte[] enc = null;
        // Both catch blocks only set status and leave enc null, so the single null check below
        // covers both failures. UTF-8 is a charset every Java platform must support.
        try {
            enc = CryptoEngine.encrypt(params.getRsaPubilcKey(), password.getBytes("utf-8"));
        }
        catch (CryptoEngine.CryptoEngineException e) {
            logger.warn("Failed to encrypt cmp request.");
            status = 1013;
        }
        catch (UnsupportedEncodingException e) {
            logger.warn("Failed to get utf-8 encoded password.");
            status = 100002;
        }

        if (enc == null) {
            // Encryption error.
            return r;
        }

        CmpServiceRequest.TokenRequest p = new CmpServiceRequest.TokenRequest();
        p.setSystemId(systemId);
        p.setUserId(userId);
        // The ciphertext is binary, so it is sent as a hex string in the request.
        p.setPassword(StringUtil.getHexString(enc));
        // getResult is inherited, and whatever it returns, including null, becomes this method's
        // result.
        r = getResult(p, CmpServiceResult.TokenRequest.class);
        return r;
    }

    /**
     * Returns true only after the server answers with status zero and the credential has been
     * filled in. User status, name and ID are copied as soon as any result arrives, even one with
     * a non-zero status.
     */
    public boolean tokenAuth() {
        boolean result = false;
        UserCredential cred = getUserCredential();

        // Get necessary parameters.
        CmpAuthRequest cmpCred = cred.getCmpCredential();
        if (cmpCred == null) {
            logger.warn("No CMP user credential available.");
            status = 100002;
            return result;
        }

        // Gather parameters.
        CmpAuthMethod method = cmpCred.getMethod();
        if (method == null) {
            logger.warn("Authentication method must be set.");
            status = 100002;
            return result;
        }

        String gateway = cmpCred.getGateway();
        String userId = cmpCred.getUserId();
        String systemId = cmpCred.getSystemId();
        if (StringUtil.isNullOrEmpty(gateway) || StringUtil.isNullOrEmpty(userId) || StringUtil.isNullOrEmpty(systemId)) {
            logger.warn("Gateway/user ID/system ID cannot be empty.");
            status = 100002;
            return result;
        }

        // SecureRandom.nextLong can be negative, so the nonce may read like "-42". The same string
        // is placed in req and in authString.
        String nonce = Long.toString(new SecureRandom().nextLong());
        CmpAuthRequest req = new CmpAuthRequest();
        req.setMethod(method);
        req.setGateway(gateway);
        req.setSystemId(systemId);
        req.setUserId(userId);
        req.setNonce(nonce);

        // Create signature or get it from Token manager.
        String authString = method.name() + gateway + systemId + userId + nonce;
        String sig = getTokenSignature(authString);
        if (StringUtil.isNullOrEmpty(sig)) {
            logger.warn("Failed to sign request.");
            // getTokenSignature may already have set 100007 when password signing fails; this only
            // fills in a code while status is still zero.
            if (status == 0) {
                status = 100007;
            }
            return result;
        }
        req.setSignature(sig);

        // Kept in the inherited timestamp field as well as sent in the request. A value of zero or
        // below means no server time was obtained.
        timestamp = manager.getTimestamp();
        if (timestamp <= 0) {
            status = 100004;
            return result;
        }

        CmpServiceRequest.CmpAuth p = new CmpServiceRequest.CmpAuth();
        p.setCmpRequest(req);
        p.setTimestamp(timestamp);
        CmpServiceResult.CmpAuth r = getResult(p, CmpServiceResult.CmpAuth.class);
        if (r == null) {
            return result;
        }
        cred.setUserStatus(r.userStatus);
        cred.setUserName(r.username);
        cred.setUserId(r.userId);

        // If handshake not successful, return as is.
        if (r.getStatus() != 0) {
            logger.error("Failed to login: {}", StatusCode.toString(status));
            return result;
        }

        logger.debug("Has login result for user: {}", r.userId);

        cred.setCertId(r.certId);
        cred.setPassphrase(r.pass);
        cred.setSessionId(r.sid);
        cred.setSessionKey(r.skey);
        cred.setServices(r.services);
        cred.setCompanyId(r.companyId);
        cred.setCircleId(r.circleId);
        cred.setRole(r.role);
        cred.setCompanyCertificateInfo(r.companyCertificateInfo);
        cred.companySubscriptions = r.companySubscriptions;
        cred.userSubscriptions = r.userSubscriptions;
        if (r.profile != null) {
            // User auth returns full profile object. Use it.
            cred.setUserProfileInfo(r.profile);
        }
        else {
            // Use partially parsed profile object.
            UserProfileInfo profile = cred.getUserProfileInfo();
            // Any profile already on the credential is kept and only its names are overwritten; a
            // new one is created when none exists.
            if (profile == null) {
                profile = new UserProfileInfo();
                cred.setUserProfileInfo(profile);
            }
            profile.firstName = r.firstName;
            profile.lastName = r.lastName;
        }
        cred.setMfaPending(r.mfaPending);

        // Details are merged key by key through setUserDetail, and this loop removes no keys that
        // are absent from the result.
        if (r.details != null) {
            for (Map.Entry<String, Object> e: r.details.entrySet()) {
                cred.setUserDetail(e.getKey(), e.getValue());
            }
        }

        // The gateway ID and session token ID are written onto the same CmpAuthRequest read at the
        // start. That object is then stored back together with the session token bytes.
        cmpCred.setGatewayId(r.gatewayId);
        cmpCred.setSessionTokenId(r.sessionTokenId);

        // Setup final credential.
        cred.setCmpCredential(cmpCred, StringUtil.getByteArray(r.sessionToken));

        logger.debug("Credential setup after login for user: {}", cred.getUserName());

        result = true;
        return result;
    }

    /**
     * Returns a signature for authString, or null when both the token account and the password
     * fallback fail. Relies on tokenAuth having checked that the CMP credential is non-null,
     * because ar is used here without a check.
     */
    private String getTokenSignature(String authString) {
        String sig = null;
        int errorCode = 0;
        String errorMessage = null;

        // Returns null without touching status, so tokenAuth then supplies 100007 itself.
        if (TextUtils.isEmpty(authString)) {
            logger.warn("Auth string cannot be empty, Cmp credential cannot be null.");
            return sig;
        }

        UserCredential cred = getUserCredential();
        CmpAuthRequest ar = cred.getCmpCredential();

        // Try to get signature from the token manager.
        try {
            AccountManager am = AccountManager.get(manager.getContext());

            // Find the Belvivik account.
            String accnt = CmpUtil.getAccountName(ar.getGateway(), ar.getSystemId(), ar.getUserId());
            // An empty account name skips the account lookup and goes straight to the password
            // fallback.
            if (!TextUtils.isEmpty(accnt)) {
                Account selectedAccount = null;
                Account[] accounts = am.getAccountsByType("com.belvivik.token");
                // The first com.belvivik.token account whose name matches accnt is used, and later
                // matches are ignored.
                for (Account acc: accounts) {
                    if (StringUtil.equal(acc.name, accnt, true)) {
                        selectedAccount = acc;
                        break;
                    }
                }

                if (selectedAccount != null) {
                    Bundle options = new Bundle();
                    // The text to sign reaches the authenticator in the options bundle under this
                    // key. The signature comes back in the result bundle under
                    // com.belvivik.token.signature.
                    options.putString("com.belvivik.token.auth_string", authString);

                    AccountManagerFuture<Bundle> amf = am.getAuthToken(
                            selectedAccount,
                            "com.belvivik.token.signature",
                            options,
                            false /* notifyAuthFailure */,
                            null /* callback */,
                            null /* handler */);

                    // Blocks the calling thread for up to 20 seconds, so this must not run on the
                    // Android main thread. A timeout throws, which lands in the catch below with
                    // sig still null.
                    Bundle result = amf.getResult(20, TimeUnit.SECONDS);
                    if (result != null) {
                        sig = result.getString("com.belvivik.token.signature");
                        logger.debug("Has signature: {}", sig);

                        // An errorCode is only logged. An errorMessage throws, the catch below
                        // logs it, and the fallback then runs only if sig is still empty.
                        if (result.containsKey("errorCode")) {
                            errorCode = result.getInt("errorCode");
                            logger.warn("Has error code: {}", errorCode);
                        }
                        if (result.containsKey("errorMessage")) {
                            errorMessage = result.getString("errorMessage");
                            throw new RuntimeException("Signing error: " + errorMessage);
                        }
                    }
                    else {
                        logger.warn("getAuthToken returns null.");
                    }
                }
                else {
                    logger.warn("Failed to retreive account: {}", accnt);
                }
            }
        }
        catch (Exception ex) {
            logger.warn("Failed to obtain signature from token.", ex);
        }

        // Runs both when the token path produced nothing and when it ended in an exception.
        if (TextUtils.isEmpty(sig)) {
            // Failed to get signature from token. Use password.
            logger.info("Token signing failed or unavailable. Use password.");
            try {
                // The key material is the gateway, system ID, user ID and stored password joined
                // without separators, and the user ID is passed as the third argument.
                String combined_pass = ar.getGateway() + ar.getSystemId() + ar.getUserId() + cred.getPassword();
                sig = CryptoEngine.getInstance().simplePbHmac(authString, combined_pass, ar.getUserId());
                logger.debug("Signature created.");
            }
            catch (Exception e) {
                logger.warn("Failed to sign auth string using password.", e);
                status = 100007;
                sig = null;
            }
        }

        return sig;
    }
}
