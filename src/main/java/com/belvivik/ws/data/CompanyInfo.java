/*
 * Holds only the company name on top of the inherited EntityInfo fields, with no behavior of its
 * own.
 */
package com.belvivik.ws.data;

/**
 * A customer company, read through the entity service and from the company maps of results.
 */
public class CompanyInfo extends EntityInfo {
	private String name;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
