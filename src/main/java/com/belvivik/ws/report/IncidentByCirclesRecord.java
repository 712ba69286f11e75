/*
 * A plain row of public boxed fields with no logic; a field missing from the data stays null, not
 * zero.
 */
package com.belvivik.ws.report;

/**
 * Row of the "ibc" report: number of incidents per circle, with id and name. The field names are
 * not fixed by any caller; they follow the sibling records.
 */
public class IncidentByCirclesRecord {
	public Long		noOfIncidents;
	public String		circleId;
	public String		circleName;
}
