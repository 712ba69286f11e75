/*
 * Drives email verification in two steps: one call asks the service to send a verification email
 * to an address, and the other checks a code against that address. Both reject empty input locally
 * with status 100002, and both return true only when an answer arrives with status 0.
 */
package com.belvivik.ws.client.common;

import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.ServiceClient;
import com.belvivik.ws.parameter.common.VerificationServiceRequest;
import com.belvivik.ws.parameter.common.VerificationServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

/**
 * Client for email verification
 * 
 *
 */
public class VerificationClient extends ServiceClient {

    public VerificationClient(ServiceProxyManager s) {
        super(s);
    }
    
    /**
     * False covers an empty address as well as a missing or non-zero answer.
     */
    public boolean resendVerificaitonEmail(String email) {
        boolean ok = false;
        if(StringUtil.isNullOrEmpty(email)) {
            logger.warn("Email cannot be null/empty");
            status = 100002;
        }
        else {
            VerificationServiceRequest.Request req =
                    new VerificationServiceRequest.Request();
            req.setEmail(email);
            VerificationServiceResult.Request res =
                    getResult(req, VerificationServiceResult.Request.class);
            if(res!=null && res.status==0)
                ok = true;
        }
        
        return ok;
    }
    
    /**
     * Both email and code must be non-empty before the Check request is sent.
     */
    public boolean verify(String email, String code) {
        boolean ok = false;
        if(StringUtil.isNullOrEmpty(email)||StringUtil.isNullOrEmpty(code)) {
            logger.warn("Email/code cannot be null/empty");
            status = 100002;
        }
        else {
            VerificationServiceRequest.Check req =
                    new VerificationServiceRequest.Check();
            req.setEmail(email);
            req.setCode(code);
            VerificationServiceResult.Check res =
                    getResult(req, VerificationServiceResult.Check.class);
            if(res!=null && res.status==0)
                ok = true;
        }
        
        return ok;
    }
}
