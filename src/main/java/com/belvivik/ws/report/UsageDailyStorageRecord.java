/*
 * Same shape as the daily bandwidth row: a nullable Double usage and a Date, with no methods.
 */
package com.belvivik.ws.report;

import java.util.Date;

/**
 * Row of the "uds" report: storage usage of one day at its timestamp. The field names are not
 * fixed by any caller; they follow the sibling records.
 */
public class UsageDailyStorageRecord {
	public Double		usage;
	public Date		timestamp;
}
