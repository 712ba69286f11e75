/*
 * Result holders for the cache service: Read carries the stored object, and Create carries the
 * issued access code.
 */
package com.belvivik.ws.parameter.common;

import com.belvivik.ws.parameter.ServiceResult;

public class CacheServiceResult extends ServiceResult {
	public static class Read extends CacheServiceResult{

		public String object;
	}
	
	public static class Create extends CacheServiceResult{

		public String accessCode;
	}


}
