/*
 * Shared base that every listing criteria class extends, so paging and sort values are read
 * through the same getters whatever the subclass adds. Each field is a plain mutable value with no
 * checks, and all start null.
 */
package com.belvivik.ws.criteria;

/**
 * Base of all criteria: an optional id, paging and sort order. The values are boxed so that null
 * (not given) stays distinct from 0 or false; a limit of 0 asks for the count only.
 */
public class ListCriteria {

	private String id;
	/**
	 * Nothing here bounds offset or limit, so a negative or oversized value passes through
	 * unchanged to whoever reads it.
	 */
	private Integer offset;
	private Integer limit;
	/**
	 * orderBy and ascending are set separately; setting one leaves the other null.
	 */
	private String orderBy;
	private Boolean ascending;

	/**
	 * @return the id
	 */
	public String getId() {
		return id;
	}

	/**
	 * @param id the id to set
	 */
	public void setId(
		String id) {
		this.id = id;
	}

	/**
	 * @return the offset
	 */
	public Integer getOffset() {
		return offset;
	}

	/**
	 * @param offset the offset to set
	 */
	public void setOffset(
		Integer offset) {
		this.offset = offset;
	}

	/**
	 * @return the limit
	 */
	public Integer getLimit() {
		return limit;
	}

	/**
	 * @param limit the limit to set
	 */
	public void setLimit(
		Integer limit) {
		this.limit = limit;
	}

	/**
	 * @return the orderBy
	 */
	public String getOrderBy() {
		return orderBy;
	}

	/**
	 * @param orderBy the orderBy to set
	 */
	public void setOrderBy(
		String orderBy) {
		this.orderBy = orderBy;
	}

	/**
	 * @return the ascending
	 */
	public Boolean getAscending() {
		return ascending;
	}

	/**
	 * @param ascending the ascending to set
	 */
	public void setAscending(
		Boolean ascending) {
		this.ascending = ascending;
	}

}
