/*
 * Like the daily and monthly usage rows, with the user's id and name added; any of the four fields
 * may be null.
 */
package com.belvivik.ws.report;

import java.util.Date;

/**
 * Row of the "usu" report: storage usage of one user at a timestamp. The field names are not
 * fixed by any caller; they follow the sibling records.
 */
public class UsageStorageByUserRecord {
	public Double		usage;
	public String		userId;
	public String		userName;
	public Date		timestamp;
}
