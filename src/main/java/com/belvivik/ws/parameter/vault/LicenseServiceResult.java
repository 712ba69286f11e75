package com.belvivik.ws.parameter.vault;

import com.belvivik.security.License;
import com.belvivik.ws.data.LicenseInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;

/**
 * Encapsulates all service results for the license service.
 */
public class LicenseServiceResult extends ServiceResult {
	/** The create result data. */
	public static class Create extends LicenseServiceResult {
		/** The id of the license. */
		public String id;
	}

	/** The batch create result data. */
	public static class BatchCreate extends LicenseServiceResult {
		/** The status of the create operations for each entry in the request */
		public List<Integer> statuses;
	}

	/** The get result data for base requests. */
	public static class Read extends LicenseServiceResult {
	}

	/** The get result data for list queries. */
	public static class Query extends Read {
		/** The total number of items in the entire result set. */
		public Long total = null;
		/** The list of results. */
		public List<LicenseInfo> info = null;
		/** The list of licenses */
		public List<License> list = null;
	}
	
	/**
	 * Adds no fields; an update reports its outcome only through what it inherits from
	 * ServiceResult, unlike Create and BatchCreate, which add an id and per-entry statuses.
	 */
	public static class Update extends LicenseServiceResult {}

	/** The delete result data. */
	public static class Delete extends LicenseServiceResult {}
}
