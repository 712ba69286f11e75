/*
 * Public fields only; usage is a Double that may be null, and timestamp is a java.util.Date.
 */
package com.belvivik.ws.report;

import java.util.Date;

/**
 * Row of the "ums" report: storage usage of one month at its timestamp. The field names are not
 * fixed by any caller; they follow the sibling records.
 */
public class UsageMonthlyStorageRecord {
	public Double		usage;
	public Date		timestamp;
}
