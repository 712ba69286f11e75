/*
 * Requests a new absence for one employee, with the constructor fixing the type to SAP_ABS_CR.
 * Each accessor maps to one bundle key, and dates are stored and read as Date.
 */
package com.belvivik.ws.cmp.params.sap;

import com.belvivik.ws.cmp.params.CmpRequest;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class CreateAbsenceRequest extends CmpRequest {

	/**
	 * employeeNumber and the validity keys have the same names as AbsenceQuotaRequest's keys, but
	 * they are declared separately here.
	 */
	public final static String P_EMPLOYEE_NUMBER = "employeeNumber";
	public final static String P_ABSENCE_TYPE = "absenceType";
	/**
	 * Two separate date pairs are carried: validityBegin/validityEnd and start/end. Each one is
	 * set and read on its own, and no key is written until its setter is called.
	 */
	public final static String P_VALIDITY_BEGIN = "validityBegin";
	public final static String P_VALIDITY_END = "validityEnd";
	public final static String P_START = "start";
	public final static String P_END = "end";

	public CreateAbsenceRequest() {

		super(CmpRequestType.SAP_ABS_CR);
	}

	@JsonIgnore
	public void setEmployeeNumber(String employeeNumber) {

		set(P_EMPLOYEE_NUMBER, employeeNumber);
	}

	@JsonIgnore
	public String getEmployeeNumber() {

		return getString(P_EMPLOYEE_NUMBER);
	}
	
	@JsonIgnore
	public void setAbsenceType(String absenceType) {
		
		set(P_ABSENCE_TYPE, absenceType);
	}
	
	@JsonIgnore
	public String getAbsenceType() {
		
		return getString(P_ABSENCE_TYPE);
	}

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

	@JsonIgnore
	public void setStart(Date start) {

		set(P_START, start);
	}
	
	@JsonIgnore
	public Date getStart() {
		
		return getDate(P_START);
	}

	@JsonIgnore
	public void setEnd(Date end) {

		set(P_END, end);
	}

	@JsonIgnore
	public Date getEnd() {
		
		return getDate(P_END);
	}


}
