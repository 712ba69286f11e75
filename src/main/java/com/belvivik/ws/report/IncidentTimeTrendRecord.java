/*
 * Two public fields and no logic; the count is a nullable Long and timestamp a java.util.Date.
 */
package com.belvivik.ws.report;

import java.util.Date;

/**
 * Row of the "itt" report: number of incidents at a timestamp. The field names are not fixed by
 * any caller; they follow the sibling records.
 */
public class IncidentTimeTrendRecord {
	public Long		noOfIncidents;
	public Date		timestamp;
}
