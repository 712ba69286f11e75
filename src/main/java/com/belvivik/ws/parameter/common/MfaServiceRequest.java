/*
 * Holds the request parameters for the MFA web service at /mfa, with one nested subclass for each
 * operation. Create carries the MFA type, Update carries a numeric code and Delete names a user.
 * The outer class carries the service-wide annotations: authentication required, service name,
 * path and version. Each subclass adds its request type and names the parameters that feed into
 * authentication.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.mfa.MfaType;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.parameter.ServiceRequest;

@Authentication(required = true)
@ServiceName("MfaService")
@ServicePath("/mfa")
@Version(0.5)
public class MfaServiceRequest extends ServiceRequest
{
    @Authentication(params = "type")
    @RequestType(value = RequestType.ServiceRequestType.CREATE)
    public static class Create extends MfaServiceRequest
    {
        /**
         * Held as the enum, and both setType overloads write to this same field.
         */
        private MfaType type;
        
        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, includes = "GOOGLE", validationError=1201)
        public MfaType getType()
        {
            return type;
        }

        public void setType(MfaType type)
        {
            this.type = type;
        }
        
        /**
         * The String overload converts raw parameter text to MfaType through StringUtil.getEnum,
         * so text input ends up in the same field as the enum overload.
         */
        public void setType(String type)
        {
            this.type = StringUtil.getEnum(MfaType.class, type);
        }
    }
    
    @Authentication(params = "code")
    @RequestType(value = RequestType.ServiceRequestType.UPDATE)
    public static class Update extends MfaServiceRequest
    {
        /**
         * Uses the Long wrapper rather than long, so the field stays null until a code is set; the
         * getter below is annotated as ALWAYS required.
         */
        private Long code;
        
        @ServiceParam(required = ServiceParam.Required.ALWAYS, validationError=1202)
        public Long getCode()
        {
            return code;
        }

        public void setCode(Long code)
        {
            this.code = code;
        }
    }
    
    @Authentication(params = "user")
    @RequestType(value = RequestType.ServiceRequestType.DELETE)
    public static class Delete extends MfaServiceRequest
    {
        private String user;

        @ServiceParam
        public String getUser()
        {
            return user;
        }

        public void setUser(String user)
        {
            this.user = user;
        }
    }
}
