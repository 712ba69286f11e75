/*
 * Pairs a license uuid with the License object it refers to; only the uuid goes to JSON.
 */
package com.belvivik.ws.data;

import com.belvivik.data.UuidObject;
import com.belvivik.security.License;
import com.fasterxml.jackson.annotation.JsonIgnore;

/**
 * Metadata of a document license. uuid is the id of the license itself, while id is the id of
 * this entry. The license is attached on the client from the query result by that uuid, and is
 * left out of JSON.
 */
public class LicenseInfo extends EntityInfo implements UuidObject {
	/**
	 * Separate from the inherited id: the UuidObject methods read and write this field, not id.
	 */
	private String uuid;
	private License license;

	@Override
	public String getUuid() {
		return uuid;
	}
	@Override
	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	@JsonIgnore
	public License getLicense() { return license; }
	@JsonIgnore
	public void setLicense(License license) { this.license = license; }
}
