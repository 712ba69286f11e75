/*
 * Holds only the service name on top of the inherited EntityInfo fields, with no behavior of its
 * own.
 */
package com.belvivik.ws.data;

/**
 * A service that companies and users subscribe to. Login and subscription results key it by id.
 */
public class ServiceInfo extends EntityInfo {
	private String name;

	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
}
