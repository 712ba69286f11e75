/*
 * Holds the request parameters for registering a user with a named service, where the service name
 * comes from the {service} path segment. Every other value is a request parameter with a plain
 * getter and setter. validate adds a minimum-length check on the password after the base
 * validation passes. logParameters hides the password while the base class logs the parameter map.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.parameter.ServiceRequest;

import java.util.Map;

@ServiceName("RegistrationService")
@ServicePath("/register/{service}")
@Version(supported = 0.5, value = 0.6)
@Authentication(required = false)
@RequestType(value = RequestType.ServiceRequestType.UPDATE)
public class RegistrationServiceRequest extends ServiceRequest
{
    protected String service;
    protected String username;
    protected String password;
    protected String firstName;
    protected String lastName;
    protected String phoneNumber;
    protected String title;
    protected String description;
    protected String couponCode;
    protected String clientIp;
    protected String referrer;
    protected Boolean receiveUpdates;
    
    @Override
    public int validate()
    {
        // Base validation runs first; if it returns a non-zero status, that status is returned
        // unchanged and the password check is skipped.
        int stat = super.validate();
        if (stat == 0)
        {
            // A missing or empty password passes, because the password parameter is not marked as
            // required.
            if (StringUtil.isNullOrEmpty(password))
            {
                stat = 0;
            }
            else
            {
                // Trimming writes back to the field, so later calls to getPassword return the
                // trimmed value. For example, "  abcd  " becomes "abcd", length 4, which is below
                // 5 and gives status 1024, while "abcde" gives 0.
                password = password.trim();
                if (password.length() < 5)
                {
                    stat = 1024;
                }
                else
                {
                    stat = 0;
                }
            }
        }
        
        return stat;
    }
    
    /**
     * Declared as a PATH parameter, read from the {service} segment of the service path, with an
     * includes list naming kryptos and cloak.
     */
    @ServiceParam(type = ServiceParam.Type.PATH, validationError = 8004, includes = { "kryptos", "cloak" }, allowEmpty = false)
    public String getService()
    {
        return service;
    }
    
    public void setService(String service)
    {
        this.service = service;
    }

    @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError=2006)
    public String getUsername()
    {
        return username;
    }

    public void setUsername(String username)
    {
        this.username = username;
    }
    
    @ServiceParam
    public String getPassword()
    {
        return password;
    }

    public void setPassword(String password)
    {
        this.password = password;
    }

    @ServiceParam
    public String getFirstName()
    {
        return firstName;
    }

    public void setFirstName(String firstName)
    {
        this.firstName = firstName;
    }

    @ServiceParam
    public String getLastName()
    {
        return lastName;
    }

    public void setLastName(String lastName)
    {
        this.lastName = lastName;
    }

    @ServiceParam
    public String getPhoneNumber()
    {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber)
    {
        this.phoneNumber = phoneNumber;
    }

    @ServiceParam
    public String getTitle()
    {
        return title;
    }

    public void setTitle(String title)
    {
        this.title = title;
    }

    @ServiceParam
    public String getDescription()
    {
        return description;
    }

    public void setDescription(String description)
    {
        this.description = description;
    }

    @ServiceParam
    public String getCouponCode()
    {
        return couponCode;
    }

    public void setCouponCode(String couponCode)
    {
        this.couponCode = couponCode;
    }

    @ServiceParam
    public String getClientIp()
    {
        return clientIp;
    }

    public void setClientIp(String clientIp)
    {
        this.clientIp = clientIp;
    }

    @ServiceParam
    public String getReferrer()
    {
        return referrer;
    }
    
    public void setReferrer(String referrer)
    {
        this.referrer = referrer;
    }
    
    @ServiceParam
    public Boolean getReceiveUpdates()
    {
        return receiveUpdates;
    }
    
    public void setReceiveUpdates(Boolean receiveUpdates)
    {
        this.receiveUpdates = receiveUpdates;
    }

    @Override
    protected void logParameters(Map<String, Object> paramValues)
    {
        if (paramValues != null)
        {
            // The original value is saved and replaced by a placeholder for the base logging call,
            // then put back so later users of the map see the real value. When no password was
            // present, the placeholder is left in the map.
            Object obj = paramValues.get("password");
            paramValues.put("password", " *** stripped ***");
            super.logParameters(paramValues);
            if (obj != null)
            {
                paramValues.put("password", obj);
            }
        }
    }
}
