/*
 * Usage is a nullable Double, so fractional amounts fit and a missing value stays null.
 */
package com.belvivik.ws.report;

import java.util.Date;

/**
 * Row of the "udb" report: bandwidth usage of one day at its timestamp. The field names are not
 * fixed by any caller; they follow the sibling records.
 */
public class UsageDailyBandwidthRecord {
	public Double		usage;
	public Date		timestamp;
}
