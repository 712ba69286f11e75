/*
 * Holds the request parameters for the root key service at /rootkey, whose outer class is marked
 * as requiring authentication. Create takes a company id and two certificates, and Query takes
 * JSON criteria. Update applies a KeyAction to one certificate id under /root, and Recover pairs a
 * root certificate id with a user certificate id under /recover. Certificates and criteria are
 * held both as objects and as JSON strings. The setters keep the two forms in step, and the
 * annotated getters expose the string form.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.security.Certificate;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.SubServiceId;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.criteria.RootKeyCriteria;
import com.belvivik.ws.parameter.ServiceRequest;
import com.fasterxml.jackson.annotation.JsonValue;

import java.util.Map;

@Authentication(required = true)
@ServiceName("RootKeyService")
@ServicePath("/rootkey")
@Version(0.7)
public class RootKeyServiceRequest extends ServiceRequest
{
    @RequestType(value = RequestType.ServiceRequestType.CREATE)
    @Authentication(params = { "companyId", "cert", "pubcert" })
    public static class Create extends RootKeyServiceRequest
    {
        private String companyId;
        
        // cert and certString are two views of one certificate, and each setCertificate overload
        // writes both of them.
        private Certificate cert = null;
        private String certString = null;

        private Certificate pubcert = null;
        private String pubcertString = null;
        
        @ServiceParam(required = ServiceParam.Required.ALWAYS, validationError = 2009, allowEmpty = false)
        public String getCompanyId()
        {
            return companyId;
        }
        
        public void setCompanyId(String companyId)
        {
            this.companyId = companyId;
        }

        public Certificate getCertificate()
        {
            return cert;
        }
        
        // The object overload derives the JSON string with JsonUtil.toJsonString, so the string
        // getter matches the object.
        public void setCertificate(Certificate cert)
        {
            this.cert = cert;
            this.certString = JsonUtil.toJsonString(cert);
        }
        
        @ServiceParam(name = "cert", validationError = 4031, allowEmpty = false)
        public String getCertificateString()
        {
            return certString;
        }
        
        // The string overload keeps the text and parses it into a Certificate with
        // JsonUtil.forJsonString.
        public void setCertificate(String cert)
        {
            this.certString = cert;
            this.cert = JsonUtil.forJsonString(cert, Certificate.class);
            // When parsing non-empty text yields no certificate, the string is cleared, so the
            // cert parameter, declared with allowEmpty false, reads as empty. Null or empty input
            // is kept as given.
            if (this.cert == null)
            {
                if (!StringUtil.isNullOrEmpty(cert))
                {
                    // the certificate content is kept out of the log
                    logger.warn("Invalid certificate");
                    this.certString = null;
                }
            }
        }

        public Certificate getPublicCertificate()
        {
            return pubcert;
        }
        
        // Writes both forms of the public certificate, just as setCertificate does for cert.
        public void setPublicCertificate(Certificate cert)
        {
            this.pubcert = cert;
            this.pubcertString = JsonUtil.toJsonString(cert);
        }
        
        @ServiceParam(name = "pubcert", validationError = 4031, allowEmpty = false)
        public String getPublicCertificateString()
        {
            return pubcertString;
        }
        
        // Applies the same parse-and-clear steps as the certificate string setter, here to the
        // public certificate.
        public void setPublicCertificate(String cert)
        {
            this.pubcertString = cert;
            this.pubcert = JsonUtil.forJsonString(cert, Certificate.class);
            if (this.pubcert == null)
            {
                if (!StringUtil.isNullOrEmpty(cert))
                {
                    logger.warn("Invalid public certificate: {}", cert);
                    this.pubcertString = null;
                }
            }
        }
        
        @Override
        protected void logParameters(Map<String, Object> paramValues)
        {
            if (paramValues != null)
            {
                Object obj = paramValues.get("cert");
                if (obj != null)
                {
                    // Only the first 20 characters of the cert JSON, plus a marker, go to the base
                    // logger. The original value is put back afterwards, so the map is unchanged
                    // once logging is done.
                    paramValues.put("cert", ((String) obj).substring(0, 20) + " ... stripped");
                }
                super.logParameters(paramValues);
                if (obj != null)
                {
                    paramValues.put("cert", obj);
                }
            }
        }
    }
    
    @RequestType(value = RequestType.ServiceRequestType.READ)
    @Authentication(params = "criteria")
    public static class Query extends RootKeyServiceRequest
    {
        /**
         * Uses the same dual form as Create: the criteria object and its JSON text.
         */
        protected RootKeyCriteria criteria;
        protected String criteriaString;
        
        public RootKeyCriteria getCriteria()
        {
            return criteria;
        }
        
        public void setCriteria(RootKeyCriteria criteria)
        {
            this.criteria = criteria;
            this.criteriaString = JsonUtil.toJsonString(criteria);
        }
    
        /**
         * The text is kept as given even when parsing yields no criteria object, and the getter
         * exposes this text under the parameter name "criteria".
         */
        public void setCriteria(String criteria)
        {
            this.criteriaString = criteria;
            this.criteria = JsonUtil.forJsonString(criteria, RootKeyCriteria.class);
        }
    
        @ServiceParam(name = "criteria", required = ServiceParam.Required.ALWAYS, validationError = 1005, allowEmpty = false)
        public String getCriteriaString()
        {
            return criteriaString;
        }
    }
    
    /**
     * The actions that Update can apply to a root key certificate.
     */
    public enum KeyAction
    {
        SUSPEND,
        ACTIVATE,
        REVOKE;
        
        @Override
        @JsonValue
        public String toString()
        {
            return name();
        }
    }
    
    @RequestType(value = RequestType.ServiceRequestType.UPDATE)
    @Authentication(params = { "certId", "action" })
    @ServicePath("/root")
    @SubServiceId("ROOT")
    public static class Update extends RootKeyServiceRequest
    {
        private String certId;
        private KeyAction action;
        
        @ServiceParam(required = ServiceParam.Required.ALWAYS, validationError = 4004, allowEmpty = false)
        public String getCertId()
        {
            return certId;
        }
    
        public void setCertId(String certId)
        {
            this.certId = certId;
        }
    
        @ServiceParam(required = ServiceParam.Required.ALWAYS, validationError = 4028, allowEmpty = false)
        public KeyAction getAction()
        {
            return action;
        }
    
        public void setAction(KeyAction action)
        {
            this.action = action;
        }
    
        // The String overload maps raw parameter text to a KeyAction through StringUtil.getEnum
        // and writes the same field as the enum overload.
        public void setAction(String actionStr)
        {
            KeyAction action = StringUtil.getEnum(KeyAction.class, actionStr);
            this.action = action;
        }
    }
    
    @RequestType(value = RequestType.ServiceRequestType.UPDATE)
    @Authentication(params = { "rootCertId", "userCertId" })
    @ServicePath("/recover")
    @SubServiceId("RECOVER")
    public static class Recover extends RootKeyServiceRequest
    {
        // Both ids are required, non-empty parameters that share one validation error code.
        private String rootCertId;
        private String userCertId;
    
        @ServiceParam(required = ServiceParam.Required.ALWAYS, validationError = 4004, allowEmpty = false)
        public String getRootCertId()
        {
            return rootCertId;
        }

        public void setRootCertId(String certId)
        {
            this.rootCertId = certId;
        }

        @ServiceParam(required = ServiceParam.Required.ALWAYS, validationError = 4004, allowEmpty = false)
        public String getUserCertId()
        {
            return userCertId;
        }
    
        public void setUserCertId(String userCertId)
        {
            this.userCertId = userCertId;
        }
    }
}
