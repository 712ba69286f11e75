/*
 * Declares the two unauthenticated verification requests under /verify, both of type UPDATE and
 * each with its own sub-service id. Request at /verify/request takes an email address, and Check
 * at /verify/check takes the same email plus a code. The two email getters carry an identical
 * pattern and error code, so any change to the accepted address format must be made in both.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.RequestType.ServiceRequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServiceParam.Required;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.SubServiceId;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.parameter.ServiceRequest;

@Version(0.6)
@Authentication(required = false)
@ServiceName("VerificationService")
@ServicePath("/verify")
public class VerificationServiceRequest extends ServiceRequest
{
	// Request a code
	@SubServiceId("REQUEST")
	@RequestType(ServiceRequestType.UPDATE)
	@ServicePath("/request")
	public static class Request extends VerificationServiceRequest
	{
		private String email;
		
		@ServiceParam(validationError = 1023, regex = "\\b[a-zA-Z0-9._%+-:]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}\\b", required = Required.ALWAYS)
		public String getEmail() { return email; }
		public void setEmail(String value) { email = value; }
	}
	
	// Check a code
	@SubServiceId("CHECK")
	@RequestType(ServiceRequestType.UPDATE)
	@ServicePath("/check")
	public static class Check extends VerificationServiceRequest
	{
		private String code;
		private String email;
		
		@ServiceParam(validationError = 1023, regex = "\\b[a-zA-Z0-9._%+-:]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,4}\\b", required = Required.ALWAYS)
		public String getEmail() { return email; }
		public void setEmail(String value) { email = value; }
		
		/**
		 * The code has no pattern or error code of its own; it only has to be present and
		 * non-empty.
		 */
		@ServiceParam(allowEmpty = false, required = Required.ALWAYS)
		public String getCode() { return code; }
		public void setCode(String value) { code = value; }
	}
}
