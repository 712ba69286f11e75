/*
 * Holds the request parameters for the password service at /password, which is declared with
 * authentication not required by default. Read is marked as requiring authentication, and Update
 * is the base for two update operations: Reset under /reset and Verify under /verify, each tagged
 * with its own sub-service id. Query extends Read and shares Reset's path and sub-service id. It
 * has no fields of its own for its parameters and gets each one from a PasswordResetCriteria
 * object.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.SubServiceId;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.PasswordResetCriteria;
import com.belvivik.ws.parameter.ServiceRequest;

@Authentication(required = false)
@ServiceName("PasswordService")
@ServicePath("/password")
@Version(0.3)
public class PasswordServiceRequest extends ServiceRequest
{
    /**
     * Overrides the class-wide required=false, so reads are declared as needing authentication.
     */
    @Authentication(required = true)
    @RequestType(value = RequestType.ServiceRequestType.READ)
    public static class Read extends PasswordServiceRequest {}
    
    @RequestType(value = RequestType.ServiceRequestType.UPDATE)
    public static class Update extends PasswordServiceRequest {}

    @ServicePath("/reset")
    @SubServiceId("RESET")
    public static class Reset extends Update
    {
        /**
         * These fields are protected, so subclasses of Reset can read them directly.
         */
        protected String username;
        protected String captchaCode;
        protected String captchaAnswer;
        protected String callbackUrl;
        
        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError=2006)
        public String getUsername()
        {
            return username;
        }
        public void setUsername(String username)
        {
            this.username = username;
        }
        
        /**
         * The captcha code and answer are plain parameters with no required or validation
         * settings.
         */
        @ServiceParam
        public String getCaptchaCode()
        {
            return captchaCode;
        }
        
        public void setCaptchaCode(String captchaCode)
        {
            this.captchaCode = captchaCode;
        }
        
        @ServiceParam
        public String getCaptchaAnswer()
        {
            return captchaAnswer;
        }
    
        public void setCaptchaAnswer(String captchaAnswer)
        {
            this.captchaAnswer = captchaAnswer;
        }
        
        /**
         * Not marked as required, but declared with allowEmpty false and its own validation error.
         */
        @ServiceParam(allowEmpty = false, validationError=1005)
        public String getCallbackUrl()
        {
            return callbackUrl;
        }
        
        public void setCallbackUrl(String callbackUrl)
        {
            this.callbackUrl = callbackUrl;
        }
    }
    
    @ServicePath("/verify")
    @SubServiceId("VERIFY")
    public static class Verify extends Update
    {
        protected String verificationCode;

        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError=1005)
        public String getVerificationCode()
        {
            return verificationCode;
        }

        public void setVerificationCode(String verificationCode)
        {
            this.verificationCode = verificationCode;
        }
    }
    
    /**
     * The params list names the twelve values that the criteria getters below expose, one entry
     * for each getter.
     */
    @Authentication(params = { "id", "username", "companyId", "status", "created", "verified", "requestIp", "verifyIp", "orderBy", "ascending", "offset", "limit" })
    @ServicePath("/reset")
    @SubServiceId("RESET")
    public static class Query extends Read
    {
        // Starts as an empty criteria object, and setCriteria ignores null, so c is never null and
        // every getter below can read from it without a null check.
        private PasswordResetCriteria c = new PasswordResetCriteria();
        
        public PasswordResetCriteria getCriteria()
        {
            return c;
        }
        
        // A null argument is ignored and the current criteria are kept. There are no per-field
        // setters, so values reach the query only through this method or by changing the object
        // that getCriteria returns.
        public void setCriteria(PasswordResetCriteria criteria)
        {
            if (criteria != null)
            {
               c = criteria; 
            }
        }
    
        @ServiceParam
        public String getId()
        {
            return c.getId();
        }

        @ServiceParam
        public String getUsername()
        {
            return c.getUsername();
        }

        @ServiceParam
        public String getCompanyId()
        {
            return c.getCompanyId();
        }

        @ServiceParam
        public String getStatus()
        {
            return c.getStatus();
        }

        @ServiceParam
        public String getCreated()
        {
            return c.getCreated();
        }

        @ServiceParam
        public String getVerified()
        {
            return c.getVerified();
        }

        @ServiceParam
        public String getRequestIp()
        {
            return c.getRequestIp();
        }

        @ServiceParam
        public String getVerifyIp()
        {
            return c.getVerifyIp();
        }

        @ServiceParam
        public String getOrderBy()
        {
            return c.getOrderBy();
        }

        // Ascending, offset and limit are returned as wrapper types taken straight from the
        // criteria object.
        @ServiceParam
        public Boolean getAscending()
        {
            return c.getAscending();
        }
        
        @ServiceParam
        public Integer getOffset()
        {
            return c.getOffset();
        }
        
        @ServiceParam
        public Integer getLimit()
        {
            return c.getLimit();
        }
    }
}
