/*
 * Holds the request parameters for the OAuth login service, where TokenLogin is a create request
 * declared with authentication not required. The nonce, provider, token and client id arrive
 * through setters, while the endpoint id is read from the inherited credential. buildAuthString
 * assembles the authentication string from these values together with the inherited service id,
 * requestor name, timestamp and version.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.parameter.ServiceRequest;

@ServiceName("OAuthLoginService")
@ServicePath("/sso/oauth")
@Version(0.8)
public class OAuthLoginServiceRequest extends ServiceRequest
{
    @RequestType(value = RequestType.ServiceRequestType.CREATE)
    @Authentication(required = false)
    public static class TokenLogin extends OAuthLoginServiceRequest
    {
        private String nonce;
        private String provider;
        private String token;
        private String clientId;
        
        /**
         * No field or setter backs epid; its value comes from the inherited cred object, so cred
         * has to be set before this getter or buildAuthString runs.
         */
        @ServiceParam(required = ServiceParam.Required.ALWAYS, name = "epid", validationError = 1003)
        public String getEpid()
        {
            return cred.getEndpointId();
        }
    
        /**
         * Exposed to the service layer under the short parameter name "n".
         */
        @ServiceParam(required = ServiceParam.Required.ALWAYS, name = "n", validationError = 1003)
        public String getNonce()
        {
            return nonce;
        }
    
        public void setNonce(String nonce)
        {
            this.nonce = nonce;
        }
    
        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1501)
        public String getProvider()
        {
            return provider;
        }
    
        public void setProvider(String provider)
        {
            this.provider = provider;
        }
    
        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1502)
        public String getToken()
        {
            return token;
        }
    
        public void setToken(String token)
        {
            this.token = token;
        }
    
        @ServiceParam(required = ServiceParam.Required.ALWAYS, allowEmpty = false, validationError = 1503)
        public String getClientId()
        {
            return clientId;
        }
    
        public void setClientId(String clientId)
        {
            this.clientId = clientId;
        }
    
        /* (non-Javadoc)
         * @see com.belvivik.ws.parameter.ServiceRequest#buildAuthString(java.lang.StringBuilder)
         */
        @Override
        protected void buildAuthString(StringBuilder s)
        {
            // The base class contributes its part first, then the values are appended in a fixed
            // order: service id, requestor, endpoint id, nonce, provider, token, client id,
            // timestamp, version. Reordering these lines changes the string that is built.
            super.buildAuthString(s);
            addToAuthString(s, this.getWebServiceId());
            addToAuthString(s, this.getRequestorUsername());
            addToAuthString(s, this.getEpid());
            addToAuthString(s, this.getNonce());
            addToAuthString(s, this.getProvider());
            addToAuthString(s, this.getToken());
            addToAuthString(s, this.getClientId());
            addToAuthString(s, this.getTimestamp());
            addToAuthString(s, this.getVersion());
        }
    }
}
