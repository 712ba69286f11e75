/*
 * Builds a request, typed SAP_FUNC by the constructor, to call a named function with import
 * parameters and a list of export parameter names. The parameter map and the name list are each
 * stored as one JSON value, so the single-item methods read the whole value, change it and write
 * it back. The with methods return this so that calls can be chained, e.g. new
 * BapiFuncRequest().withFunction(f).withImportParameter("A", 1).
 */
package com.belvivik.ws.cmp.params.sap;

import com.belvivik.util.StringUtil;
import com.belvivik.ws.cmp.params.CmpRequest;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BapiFuncRequest extends CmpRequest {

	public final static String P_FUNCTION = "function";
	public final static String P_IMPORT_PARAMS = "importParameters";
	public final static String P_EXPORT_PARAM_NAMES = "exportParameterNames";

	
	public BapiFuncRequest() {

		super(CmpRequestType.SAP_FUNC);
	}
	
	/**
	 * Checks only that a function name is set; the parameters are not checked.
	 */
	@JsonIgnore
	public boolean isValid() {
		
		return !StringUtil.isNullOrEmpty(getFunction());
	}
	
	@JsonIgnore
	public String getFunction() {

		return getString(P_FUNCTION);
	}

	@JsonIgnore
	public void setFunction(String function) {

		set(P_FUNCTION, function);
	}

	@JsonIgnore
	public BapiFuncRequest withFunction(String function) {
		
		this.setFunction(function);
		return this;
	}

	@JsonIgnore
	public Map<String, Object> getImportParameters() {
		
		// The single-item methods below treat a null result here as no map yet.
		return getJson(P_IMPORT_PARAMS, 
				new TypeReference<Map<String, Object>>() {});
	}

	@JsonIgnore
	public Object getImportParameter(String name) {
		
		Object o = null;
		if (!StringUtil.isNullOrEmpty(name)) {

			Map<String, Object> imports = getImportParameters();
			if (imports != null) {
				
				o = imports.get(name);
			}
		}
		
		return o;
	}
	
	@JsonIgnore
	public void setImportParameters(Map<String, Object> importParameters) {

		setJson(P_IMPORT_PARAMS, importParameters);
	}

	@JsonIgnore
	public BapiFuncRequest withImportParameter(String name, Object value) {
		
		setImportParameter(name, value);
		return this;
	}

	@JsonIgnore
	public void setImportParameter(String name, Object value) {

		// A null or empty name, or a null value, is ignored, and an existing name is overwritten.
		if (!StringUtil.isNullOrEmpty(name) && value != null) {

			Map<String, Object> imports = getImportParameters();
			if (imports == null) {
				
				imports = new HashMap<>();
			}
			
			imports.put(name, value);
			setImportParameters(imports);
		}
	}

	@JsonIgnore
	public List<String> getExportParameterNames() {

		return getJson(P_EXPORT_PARAM_NAMES, 
				new TypeReference<List<String>>() {});
	}

	@JsonIgnore
	public void setExportParameterNames(List<String> names) {

		setJson(P_EXPORT_PARAM_NAMES, names);
	}
	
	@JsonIgnore
	public void addExportParameterName(String name) {

		if (!StringUtil.isNullOrEmpty(name)) {

			List<String> names = getExportParameterNames();
			if (names == null) {
				
				names = new LinkedList<>();
			}
			
			// Keeps names unique and in insertion order. Adding "X" twice leaves one "X", though
			// the list is still written back.
			if (!names.contains(name)) {
				
				names.add(name);
			}
			
			setExportParameterNames(names);
		}
	}

	@JsonIgnore
	public BapiFuncRequest withExportParameterName(String name) {

		addExportParameterName(name);
		return this;
	}

}
