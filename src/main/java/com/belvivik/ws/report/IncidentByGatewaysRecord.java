/*
 * Public fields only, with no methods; noOfIncidents is a boxed Long, so an absent count reads as
 * null.
 */
package com.belvivik.ws.report;

/**
 * Row of the "ibg" report: number of incidents per gateway, with id and name. The field names
 * are not fixed by any caller; they follow the sibling records.
 */
public class IncidentByGatewaysRecord {
	public Long		noOfIncidents;
	public String		gatewayId;
	public String		gatewayName;
}
