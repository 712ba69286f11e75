/*
 * Returns absence quotas as a list of AbsenceQuota records, stored as one JSON value under a
 * single bundle key. setAbsenceQuota encodes the whole list with setJson, and getAbsenceQuota
 * decodes it with getJson. The record class is a plain bean with public fields and matching
 * getters and setters, which gives JSON binding a no-argument constructor and property names to
 * fill.
 */
package com.belvivik.ws.cmp.params.sap;

import com.belvivik.ws.cmp.params.CmpResult;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Date;
import java.util.List;

public class AbsenceQuotaResult extends CmpResult {

	public final static String P_ABSENCE_QUOTA = "absenceQuota";

	/**
	 * It is static nested so it can be built without an enclosing AbsenceQuotaResult, which JSON
	 * binding needs in order to construct it.
	 */
	public static class AbsenceQuota {

		/**
		 * Text that identifies the quota, held as plain strings.
		 */
		public String logicalSystem;
		public String quotaNumber;
		public String quotaType;
		public String quotaText;
		/**
		 * Two date ranges: fromDate to toDate, and deductBegin to deductEnd.
		 */
		public Date fromDate;
		public Date toDate;
		public Date deductBegin;
		public Date deductEnd;
		/**
		 * Amounts are boxed Double, so a missing value stays null rather than becoming 0.0.
		 */
		public Double entitle;
		public Double transfer;
		public Double deduct;
		public Double ordered;
		public Double reduced;
		public Double reducedSince;
		public Double account;
		public Double rest;
		public Double restFree;
		/**
		 * The remaining fields are all strings, including automatic.
		 */
		public String timeUnitText;
		public String timeUnit;
		public String measure;
		public String isoCodeUnit;
		public String automatic;

		
		/**
		 * Each accessor only reads or writes its public field, so a field and its property always
		 * agree.
		 */
		public String getLogicalSystem() {
			return logicalSystem;
		}
		public void setLogicalSystem(String logicalSystem) {
			this.logicalSystem = logicalSystem;
		}
		public String getQuotaNumber() {
			return quotaNumber;
		}
		public void setQuotaNumber(String quotaNumber) {
			this.quotaNumber = quotaNumber;
		}
		public String getQuotaType() {
			return quotaType;
		}
		public void setQuotaType(String quotaType) {
			this.quotaType = quotaType;
		}
		public String getQuotaText() {
			return quotaText;
		}
		public void setQuotaText(String quotaText) {
			this.quotaText = quotaText;
		}
		public Date getFromDate() {
			return fromDate;
		}
		public void setFromDate(Date fromDate) {
			this.fromDate = fromDate;
		}
		public Date getToDate() {
			return toDate;
		}
		public void setToDate(Date toDate) {
			this.toDate = toDate;
		}
		public Date getDeductBegin() {
			return deductBegin;
		}
		public void setDeductBegin(Date deductBegin) {
			this.deductBegin = deductBegin;
		}
		public Date getDeductEnd() {
			return deductEnd;
		}
		public void setDeductEnd(Date deductEnd) {
			this.deductEnd = deductEnd;
		}
		public Double getEntitle() {
			return entitle;
		}
		public void setEntitle(Double entitle) {
			this.entitle = entitle;
		}
		public Double getTransfer() {
			return transfer;
		}
		public void setTransfer(Double transfer) {
			this.transfer = transfer;
		}
		public Double getDeduct() {
			return deduct;
		}
		public void setDeduct(Double deduct) {
			this.deduct = deduct;
		}
		public Double getOrdered() {
			return ordered;
		}
		public void setOrdered(Double ordered) {
			this.ordered = ordered;
		}
		public Double getReduced() {
			return reduced;
		}
		public void setReduced(Double reduced) {
			this.reduced = reduced;
		}
		public Double getReducedSince() {
			return reducedSince;
		}
		public void setReducedSince(Double reducedSince) {
			this.reducedSince = reducedSince;
		}
		public Double getAccount() {
			return account;
		}
		public void setAccount(Double account) {
			this.account = account;
		}
		public Double getRest() {
			return rest;
		}
		public void setRest(Double rest) {
			this.rest = rest;
		}
		public Double getRestFree() {
			return restFree;
		}
		public void setRestFree(Double restFree) {
			this.restFree = restFree;
		}
		public String getTimeUnitText() {
			return timeUnitText;
		}
		public void setTimeUnitText(String timeUnitText) {
			this.timeUnitText = timeUnitText;
		}
		public String getTimeUnit() {
			return timeUnit;
		}
		public void setTimeUnit(String timeUnit) {
			this.timeUnit = timeUnit;
		}
		public String getMeasure() {
			return measure;
		}
		public void setMeasure(String measure) {
			this.measure = measure;
		}
		public String getIsoCodeUnit() {
			return isoCodeUnit;
		}
		public void setIsoCodeUnit(String isoCodeUnit) {
			this.isoCodeUnit = isoCodeUnit;
		}
		public String getAutomatic() {
			return automatic;
		}
		public void setAutomatic(String automatic) {
			this.automatic = automatic;
		}
		
		
	}
	
	/**
	 * The anonymous TypeReference subclass keeps the element type List<AbsenceQuota> past erasure,
	 * so entries decode as AbsenceQuota rather than as generic maps.
	 */
	public List<AbsenceQuota> getAbsenceQuota() {
		
		return getJson(P_ABSENCE_QUOTA , new TypeReference<List<AbsenceQuota>>() {});
	}

	/**
	 * Encodes the whole list as one JSON value under the absenceQuota key.
	 */
	public void setAbsenceQuota(List<AbsenceQuota> quota) {
		
		setJson(P_ABSENCE_QUOTA, quota);
	}
}
