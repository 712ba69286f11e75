/*
 * Describes the unauthenticated read request on the login service path, whose {user} placeholder
 * is filled from getUser. Because getUser substitutes ts for a null or empty user, the path value
 * is ts unless a caller sets a user name.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.util.StringUtil;
import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.RequestType.ServiceRequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.parameter.ServiceRequest;

@Version(supported = 0.1, value = 0.8)
@Authentication(required = false)
@ServiceName("LoginService")
@ServicePath("/login/{user}")
@RequestType(ServiceRequestType.READ)
public class TimestampServiceRequest extends ServiceRequest
{
	// User info
	private String user;
	
	public TimestampServiceRequest() {}
	
	// Path user, "ts" when none is set
	@ServiceParam(type = ServiceParam.Type.PATH)
	public String getUser() { return StringUtil.isNullOrEmpty(user) ? "ts" : user; }
	public void setUser(String value) { user = value; }
}
