/*
 * Carries the export parameters of a function call as one JSON-encoded map, and getExportParameter
 * looks up a single name in it.
 */
package com.belvivik.ws.cmp.params.sap;

import com.belvivik.util.StringUtil;
import com.belvivik.ws.cmp.params.CmpResult;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

public class BapiFuncResult extends CmpResult {


	public final static String P_EXPORT_PARAMS = "exportParameters";

	@JsonIgnore
	public Map<String, Object> getExportParameters() {
		
		return getJson(P_EXPORT_PARAMS , new TypeReference<Map<String, Object>>() {});
	}

	/**
	 * Returns null for a null or empty name, when no map is decoded, or when the name is absent.
	 */
	@JsonIgnore
	public Object getExportParameter(String name) {
		
		Object o = null;
		if (!StringUtil.isNullOrEmpty(name)) {

			Map<String, Object> imports = getExportParameters();
			if (imports != null) {
				
				o = imports.get(name);
			}
		}
		
		return o;
	}

	
	
	@JsonIgnore
	public void setExportParameters(Map<String, Object> exportParameters) {

		setJson(P_EXPORT_PARAMS, exportParameters);
	}

}
