/*
 * Holds the inputs for one report query: the record class to produce, a named parameter map, and
 * optional offset and limit. Static tables map short report codes to record classes and to the
 * parameter names each code requires. Access to the parameter map goes through synchronized blocks
 * on the map itself, so concurrent add, get and clear calls do not overlap.
 */
package com.belvivik.ws.report;

import com.belvivik.util.JsonUtil;

import java.util.HashMap;
import java.util.Map;

public class ReportParam {	
	private Class<?> recordType;
	private Map<String, Object> params = new HashMap<String, Object>();
	private Integer offset;
	private Integer limit;
	
	public static Map<String, Class<?>> RECORD_TYPES;
	public static Map<String, String[]> REQUIRED_PARAMS;
	
	static {
		// Every code gets companyId, start and end by default, and three codes are then
		// overridden. The overrides must come after the loop, or the loop would replace them. For
		// example, "usi" ends up needing only userId, and "ibp" also needs gatewayId.
		RECORD_TYPES = new HashMap<String, Class<?>>();
		REQUIRED_PARAMS = new HashMap<String, String[]>();
		
		// Incidents
		RECORD_TYPES.put("itt", IncidentTimeTrendRecord.class);
		RECORD_TYPES.put("ibc", IncidentByCirclesRecord.class);
		RECORD_TYPES.put("ibg", IncidentByGatewaysRecord.class);
		RECORD_TYPES.put("ibp", IncidentsByPoliciesRecord.class);
		
		// Usage
		RECORD_TYPES.put("ums", UsageMonthlyStorageRecord.class);
		RECORD_TYPES.put("uds", UsageDailyStorageRecord.class);
		RECORD_TYPES.put("umb", UsageMonthlyBandwidthRecord.class);
		RECORD_TYPES.put("udb", UsageDailyBandwidthRecord.class);
		RECORD_TYPES.put("tsu", UsageTopSharedDocByUserRecord.class);
		RECORD_TYPES.put("tsc", UsageTopSharedDocByCircleRecord.class);
		RECORD_TYPES.put("tvd", UsageTopViewedDocumentRecord.class);
		RECORD_TYPES.put("tdd", UsageTopDownloadedDocumentRecord.class);
		RECORD_TYPES.put("tul", UsageTopUserLoginRecord.class);
		RECORD_TYPES.put("usu", UsageStorageByUserRecord.class);
		RECORD_TYPES.put("usi", UsageStorageByUserId.class);
		RECORD_TYPES.put("usc", UsageCircleStorageRecord.class);
		
		for (String typeName : RECORD_TYPES.keySet()) {
			REQUIRED_PARAMS.put(typeName, new String[]{
				"companyId",
				"start",
				"end"
			});
		}
		
		REQUIRED_PARAMS.put("ibp", new String[]{
				"companyId",
				"gatewayId",
				"start",
				"end"});
		REQUIRED_PARAMS.put("usi", new String[]{"userId"});
		REQUIRED_PARAMS.put("usc", new String[]{"companyId"});
	}
	
	
	public ReportParam(Class<?> recordType)
	{
		this.recordType = recordType;
	}
	
	
	@Override
	public String toString() 
	{
		// Renders this object, including its parameter map, through JsonUtil.toJsonString.
		return JsonUtil.toJsonString(this);
	}

	
	public Class<?> getRecordType()
	{
		return recordType;
	}
	
	
	public void setRecordType(Class<?> recordType)
	{
		this.recordType = recordType;
	}
	
	
	public void clear()
	{
		synchronized (params) {
			params.clear();
		}
	}
	
	
	public Map<String, Object> getParams() 
	{
		return params;
	}

	
	/**
	 * A null argument is ignored, so the map is never null.
	 */
	public void setParams(Map<String, Object> params) 
	{
		if (params != null) this.params = params;
	}
	
	
	/**
	 * A null name or value is silently dropped, so a null from getParam means the name was never
	 * set.
	 */
	public void addParam(String name, Object value) 
	{
		if (name != null && value != null) {
			synchronized (params) {
				params.put(name, value);
			}
		}
	}
	
	
	public Object getParam(String name)
	{
		if (name == null) return null;
		synchronized (params) {
			return params.get(name);
		}
	}


	/**
	 * Offset and limit are boxed and start as null; nothing here gives them a default.
	 */
	public Integer getOffset() 
	{
		return offset;
	}

	
	public void setOffset(Integer offset) 
	{
		this.offset = offset;
	}

	
	public Integer getLimit() 
	{
		return limit;
	}


	public void setLimit(Integer limit) 
	{
		this.limit = limit;
	}
}
