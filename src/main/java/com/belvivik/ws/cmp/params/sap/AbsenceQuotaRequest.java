/*
 * Requests absence quotas for one employee over a validity period, with the constructor fixing the
 * type to SAP_ABS_QU. Each accessor maps to one bundle key, and the period bounds are stored as
 * Dates.
 */
package com.belvivik.ws.cmp.params.sap;

import com.belvivik.ws.cmp.params.CmpRequest;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class AbsenceQuotaRequest extends CmpRequest {

	public final static String P_EMPLOYEE_NUMBER = "employeeNumber";
	public final static String P_VALIDITY_BEGIN = "validityBegin";
	public final static String P_VALIDITY_END = "validityEnd";

	public AbsenceQuotaRequest() {

		super(CmpRequestType.SAP_ABS_QU);
	}

	@JsonIgnore
	public void setEmployeeNumber(String employeeNumber) {

		set(P_EMPLOYEE_NUMBER, employeeNumber);
	}

	@JsonIgnore
	public String getEmployeeNumber() {

		return getString(P_EMPLOYEE_NUMBER);
	}

	/**
	 * Begin and end are stored as given, each under its own key, and either may be left unset.
	 */
	@JsonIgnore
	public void setValidityBegin(Date validityBegin) {

		set(P_VALIDITY_BEGIN, validityBegin);
	}
	
	@JsonIgnore
	public Date getValidityBegin() {
		
		return getDate(P_VALIDITY_BEGIN);
	}

	@JsonIgnore
	public void setValidityEnd(Date validityEnd) {

		set(P_VALIDITY_END, validityEnd);
	}
	
	@JsonIgnore
	public Date getValidityEnd() {
		
		return getDate(P_VALIDITY_END);
	}
	
}
