/*
 * Public fields with no logic; the row itself carries no gateway id, only the policy id, name and
 * count.
 */
package com.belvivik.ws.report;

/**
 * Row of the "ibp" report, which also needs gatewayId: number of incidents per policy, with id
 * and name. The field names are not fixed by any caller; they follow the sibling records.
 */
public class IncidentsByPoliciesRecord {
	public Long		noOfIncidents;
	public String		policyId;
	public String		policyName;
}
