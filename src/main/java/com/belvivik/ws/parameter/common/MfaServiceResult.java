/*
 * Result types for the MFA service, one for each request subclass; only Create returns data, the
 * otpUrl string.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.parameter.ServiceResult;

public class MfaServiceResult extends ServiceResult
{
    public static class Create extends MfaServiceResult
    {
        public String otpUrl;
    }
    
    public static class Update extends MfaServiceResult {}
    
    public static class Delete extends MfaServiceResult {}
}
