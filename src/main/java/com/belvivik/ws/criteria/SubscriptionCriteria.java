/*
 * Adds one string filter, customerType, to the inherited paging and sort fields; the value is
 * stored as given, without checking.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for subscription listings. customerType takes COMPANY or USER.
 */
public class SubscriptionCriteria extends ListCriteria {

	private String customerType;

	/**
	 * @return the customerType
	 */
	public String getCustomerType() {
		return customerType;
	}

	/**
	 * @param customerType the customerType to set
	 */
	public void setCustomerType(
		String customerType) {
		this.customerType = customerType;
	}

}
