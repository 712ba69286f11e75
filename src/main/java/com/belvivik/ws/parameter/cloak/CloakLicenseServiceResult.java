/*
 * Response bodies for the cloak license service; Unlock and Upload return a list of integer
 * statuses, and Query returns a page of licenses with a total.
 */
package com.belvivik.ws.parameter.cloak;

import com.belvivik.ws.data.CloakLicenseInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;

public class CloakLicenseServiceResult
	extends ServiceResult
{
	public static class Query
		extends CloakLicenseServiceResult
	{
		public List<CloakLicenseInfo> list;
		public Long total;
	}

	public static class Unlock
		extends CloakLicenseServiceResult
	{
		public List<Integer> statuses;
	}
	
	public static class Upload
		extends CloakLicenseServiceResult
	{
		/**
		 * Integer statuses returned for an upload.
		 */
		public List<Integer> statuses;
	}
	
	public static class Update
		extends CloakLicenseServiceResult
	{
	}
}
