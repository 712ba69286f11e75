/*
 * Request parameter holders for the cache service. Read fetches by an access code taken from the
 * path and does not require authentication. Create takes an object and an integer validity and
 * requires authentication over both values.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.annotation.Authentication;
import com.belvivik.ws.annotation.RequestType;
import com.belvivik.ws.annotation.ServiceName;
import com.belvivik.ws.annotation.ServiceParam;
import com.belvivik.ws.annotation.ServicePath;
import com.belvivik.ws.annotation.Version;
import com.belvivik.ws.parameter.ServiceRequest;

@ServiceName("CacheService")
@ServicePath("/cache")
@Version(0.3)
public class CacheServiceRequest extends ServiceRequest{

	

	@Authentication(required=false)
	@RequestType(RequestType.ServiceRequestType.READ)
	@ServicePath("/{accessCode}")
	public static class Read extends CacheServiceRequest{
		protected String accessCode;
		@ServiceParam
		public String getAccessCode() {
			return accessCode;
		}
		public void setAccessCode(String accessCode) {
			this.accessCode = accessCode;
		}
	}
	@Authentication(required=true, params={"object","validity"})
	@RequestType(RequestType.ServiceRequestType.CREATE)
	public static class Create extends CacheServiceRequest{
		protected String object;
		protected Integer validity;
		@ServiceParam
		public String getObject() {
			return object;
		}
		public void setObject(String object) {
			this.object = object;
		}
		@ServiceParam
		public Integer getValidity() {
			return validity;
		}
		public void setValidity(Integer validity) {
			this.validity = validity;
		}
	}

}
