/*
 * Logs a user in with an OAuth token from an identity provider, and forwards logout and renew to
 * an AuthClient it holds. login builds a token-login request from a per-user timestamp supplied by
 * the manager and a random nonce. It signs the request with an HMAC over its auth string, keyed by
 * the client key followed by the endpoint key. On a successful reply the AuthClient updates the
 * credential from the response, so later renew and logout act on that session. authClient is only
 * created in setManager.
 */
package com.belvivik.ws.client.common;

import com.belvivik.util.StatusCode;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.ServiceClient;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.parameter.common.OAuthLoginServiceRequest;
import com.belvivik.ws.parameter.common.OAuthLoginServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.security.SecureRandom;

/**
 * Provides OAuth authentication using the configured identity provider.
 */
public class OAuthLoginClient extends ServiceClient implements AuthProvider
{
    /**
     * Name returned by getName for this provider.
     */
    public static final String NAME = "oauth";
    
    /**
     * Created on the first setManager call and pointed at each later manager, so it always uses
     * the same manager as this client.
     */
    private AuthClient authClient;
    
    public OAuthLoginClient(ServiceProxyManager manager)
    {
        super(manager);
    }
    
    @Override
    public void setManager(ServiceProxyManager manager)
    {
        super.setManager(manager);
        // Keeps one AuthClient across manager changes, so the credential state it holds carries
        // over.
        if ( authClient == null )
        {
            authClient = new AuthClient(manager);
        }
        else
        {
            authClient.setManager(manager);
        }
    }

    @Override
    public String getName()
    {
        return NAME;
    }
    
    @Override
    public boolean logout()
    {
        return authClient.logout();
    }
    
    @Override
    public boolean renew()
    {
        return authClient.renew();
    }
    
    @Override
    public boolean renew(Long mfaCode)
    {
        return authClient.renew(mfaCode);
    }

    @Override
    public boolean login()
    {
        boolean success = false;
        // With no manager no timestamp can be fetched, so login fails with status 100002.
        if ( manager == null )
        {
            logger.error("Manager must be set");
            status = 100002;
        }
        else
        {
            UserCredential cred = getUserCredential();
            logger.debug("login using user credential {}", cred);
            // The timestamp is fetched per user name; zero or less stops login with status 100004
            // and nothing is sent.
            timestamp = manager.getTimestamp(cred.getUserName());
            if ( timestamp <= 0 )
            {
                status = 100004;
            }
            else
            {
                OAuthLoginServiceRequest.TokenLogin request = 
                    new OAuthLoginServiceRequest.TokenLogin();
                request.setUserCredential(cred);
                // The nonce is a random long written in base 32, so it may begin with '-' when the
                // long is negative.
                request.setNonce(Long.toString(new SecureRandom().nextLong(), 32));
                request.setTimestamp(timestamp);
                request.setClientId(cred.getClientId());
                request.setToken(cred.getOAuthToken());
                request.setProvider(cred.getProvider());
                try
                {
                    // The auth string is read only after every field above is set, so the
                    // signature covers the completed request.
                    String authString = request.getAuthString();
                    // The HMAC key is the client key with the endpoint key appended, turned into
                    // bytes by StringUtil.getByteArray.
                    String key = cred.getClientKey() + cred.getEndpointKey();
                    signature = ce.simpleHmac(authString, StringUtil.getByteArray(key));
                    logger.debug("authString={}", authString);
                    request.setSignature(signature);
                }
                catch (Exception e)
                {
                    logger.error("Failed to compute user login signature.", 
                        e);
                    // Any exception while signing ends login with false before any request is
                    // sent.
                    return success;
                }
                OAuthLoginServiceResult.TokenLogin response = getResult(request,
                    OAuthLoginServiceResult.TokenLogin.class);
                if ( response != null )
                {
                    // The user status from the reply is stored on the credential even when the
                    // reply status is non-zero.
                    cred.setUserStatus(response.userStatus);
                    if ( response.status != 0 )
                    {
                        logger.error("Failed to login: {}", StatusCode.toString(status));
                    }
                    else
                    {
                        authClient.updateUserCredential(cred, response);
                        // A reply with mfaPending TRUE returns false even though the credential
                        // was already updated; null or false mfaPending counts as success.
                        success = (response.mfaPending == Boolean.TRUE) 
                            ? false : true;
                    }
                }
            }
        }
        return success;
    }
}
