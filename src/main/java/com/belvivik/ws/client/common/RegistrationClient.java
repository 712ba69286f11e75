/*
 * Registers a new user account with the service, and extends ServiceClient rather than
 * AuthenticatedServiceClient. register checks the input, then copies the user's details onto one
 * registration request. It adds the local operating system name and version as the referrer and
 * the local IP address as the client IP. It also records whether the reply reports that the user
 * name already exists.
 */
package com.belvivik.ws.client.common;

import com.belvivik.util.PhoneUtils;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.ServiceClient;
import com.belvivik.ws.data.UserRegistrationInfo;
import com.belvivik.ws.parameter.common.RegistrationServiceRequest;
import com.belvivik.ws.parameter.common.RegistrationServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.util.Locale;

/**
 * Provides registration operations. 
 */
public class RegistrationClient extends ServiceClient
{
    /**
     * Set by each register call that passes the input check, and false when no reply came back; a
     * call rejected for bad input leaves the earlier value unchanged.
     */
    private boolean userExists;
    
    public boolean isUserExists()
    {
        return userExists;
    }

    public void setUserExists(boolean userExists)
    {
        this.userExists = userExists;
    }
    
    public RegistrationClient(ServiceProxyManager manager)
    {
        super(manager);
    }

    public boolean register(UserRegistrationInfo user)
    {
        boolean result = false;
        // Registration needs a user with a service type and a non-empty user name.
        if ( user == null || user.getServiceType() == null ||
            StringUtil.isNullOrEmpty(user.getUsername()) )
        {
            logger.warn("Service/User details not given or username is empty.");
            status = 100002;
        }
        else
        {
            RegistrationServiceRequest request = new RegistrationServiceRequest();
            // The referrer is "<os.name> <os.version>"; a missing system property shows up as the
            // text null in that string.
            String os = System.getProperty("os.name");
            String osver = System.getProperty("os.version");
            // The service type's enum name is lower-cased with the English locale, so a constant
            // FOO is sent as "foo".
            request.setService(user.getServiceType().name().toLowerCase(Locale.ENGLISH));
            request.setReferrer(os + " " + osver);
            request.setClientIp(PhoneUtils.getIpAddress());
            request.setCouponCode(user.getCouponCode());
            request.setReceiveUpdates(user.getReceiveUpdates());
            request.setDescription(user.getDescription());
            request.setFirstName(user.getFirstName());
            request.setLastName(user.getLastName());
            request.setPhoneNumber(user.getPhoneNumber());
            request.setTitle(user.getTitle());
            request.setUsername(user.getUsername());
            request.setPassword(user.getPassword());
            RegistrationServiceResult response = getResult(request, 
                    RegistrationServiceResult.class);
            // Recorded before the status check, so callers can read isUserExists after a failed
            // registration.
            setUserExists(response != null && response.userExists);
            if ( response != null && response.status == 0 )
            {
                result = true;
            }
        }
        return result;
    }
}
