/*
 * Same two fields as the daily rows; whether a row covers a day or a month comes only from the
 * report.
 */
package com.belvivik.ws.report;

import java.util.Date;

/**
 * Row of the "umb" report: bandwidth usage of one month at its timestamp. The field names are
 * not fixed by any caller; they follow the sibling records.
 */
public class UsageMonthlyBandwidthRecord {
	public Double		usage;
	public Date		timestamp;
}
