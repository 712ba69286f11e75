package com.belvivik.ws.parameter.common;

import com.belvivik.ws.parameter.ServiceResult;

/**
 * With nothing set, ts is 0 and salt is null.
 */
public class TimestampServiceResult extends ServiceResult
{
	// Server timestamp
	public long ts = 0;
	
	// Salt value on server
	public String salt = null;
}
