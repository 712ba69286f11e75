/*
 * Requests to the login service at /login/{uid}, one nested class per step. Read and Create need
 * no authentication, Update carries an optional MFA code and requires authentication, and Delete
 * is an authenticated delete with no parameters. Create adds an endpoint id and a nonce, both
 * required with error 1003. It also extends buildAuthString with its own values.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.parameter.ServiceRequest;

@ServiceName("LoginService")
@ServicePath("/login/{uid}")
@Version(supported = 0.1, value = 0.5)
public class LoginServiceRequest extends ServiceRequest {

    @Authentication(required = false)
    @RequestType(RequestType.ServiceRequestType.READ)
    public static class Read extends LoginServiceRequest {
    }

    @Authentication(required = false)
    @RequestType(RequestType.ServiceRequestType.CREATE)
    public static class Create extends LoginServiceRequest {

        protected String nonce;

        /**
         * This value has no field of its own: it comes from the inherited cred object, so there is
         * no setter.
         */
        @ServiceParam(required = ServiceParam.Required.ALWAYS, name = "epid", validationError = 1003)
        public String getEpid() {
            return cred.getEndpointId();
        }

        @ServiceParam(required = ServiceParam.Required.ALWAYS, name = "n", validationError = 1003)
        public String getNonce() {
            return nonce;
        }

        public void setNonce(String nonce) {
            this.nonce = nonce;
        }

        @Override
        protected void buildAuthString(StringBuilder s) {
            super.buildAuthString(s);
            addToAuthString(s, getWebServiceId());
            addToAuthString(s, getRequestorUsername());
            addToAuthString(s, getEpid());
            addToAuthString(s, getNonce());
            addToAuthString(s, getTimestamp());
            addToAuthString(s, getVersion());
        }
    }

    @Authentication(required = true, params = {"mfaCode"})
    @RequestType(RequestType.ServiceRequestType.UPDATE)
    public static class Update extends LoginServiceRequest {
        private Long mfaCode;

        @Override
        public boolean isMfaRequired() {return false;}

        @ServiceParam
        public Long getMfaCode() {
            return mfaCode;
        }

        public void setMfaCode(Long mfaCode) {
            this.mfaCode = mfaCode;
        }
    }

    @Authentication(required = true)
    @RequestType(RequestType.ServiceRequestType.DELETE)
    public static class Delete extends LoginServiceRequest {
    }
}
