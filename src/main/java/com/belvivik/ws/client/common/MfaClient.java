/*
 * Drives multi-factor authentication for an authenticated caller. It registers a method and
 * returns an OTP URL, confirms it with a numeric code, and removes it for the current user or a
 * named one. Each call sends one request through getResult and reduces the reply to a URL or a
 * success flag.
 */
package com.belvivik.ws.client.common;

import com.belvivik.mfa.MfaType;
import com.belvivik.ws.parameter.common.MfaServiceRequest;
import com.belvivik.ws.parameter.common.MfaServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

public class MfaClient extends AuthenticatedServiceClient
{
    public MfaClient(ServiceProxyManager manager)
    {
        super(manager);
    }
    
    /**
     * Registers MFA.
     * @param mfaType the MFA type
     * @return the OTP URL, or null if an error occurred.
     */
    public String register(MfaType mfaType)
    {
        // The MFA type is sent as given, and any non-null reply returns its otpUrl, whatever its
        // status.
        MfaServiceRequest.Create request = new MfaServiceRequest.Create();
        request.setType(mfaType);
        MfaServiceResult.Create response = getResult(request, 
            MfaServiceResult.Create.class);
        return (response == null) ? null : response.otpUrl;
    }
    
    public boolean verify(Long code)
    {
        boolean result = false;
        // A null code is rejected locally with status 100002 and no request is sent.
        if ( code == null )
        {
            logger.warn("Verification code cannot be null.");
            status = 100002;
        }
        else
        {
            MfaServiceRequest.Update request = new MfaServiceRequest.Update();
            request.setCode(code);
            MfaServiceResult.Update response = getResult(request, 
                MfaServiceResult.Update.class);
            if ( response != null && response.status == 0 )
            {
                result = true;
            }
        }
        return result;
    }
    
    public boolean deregister()
    {
        // Passes a null user name to the one-argument form.
        return deregister(null);
    }
    
    public boolean deregister(String user)
    {
        MfaServiceRequest.Delete request = new MfaServiceRequest.Delete();
        // The user is sent as given, null included; success needs a reply with status 0.
        request.setUser(user);
        MfaServiceResult.Delete response = getResult(request, 
            MfaServiceResult.Delete.class);
        return (response != null && response.status == 0);
    }
}
