/*
 * Collects the sign-up input in one mutable object: which service to join and the user's account
 * and contact details. Every field is boxed or a reference, starts null and is stored as given,
 * with no checks.
 */
package com.belvivik.ws.data;

/**
 * What a sign-up needs: the service to register with and the user's details. It is never sent as
 * is; the registration client copies the fields into its request.
 */
public class UserRegistrationInfo {

	/**
	 * The lower-cased name is the service segment of the registration path.
	 */
	public static enum ServiceType {
		CLOAK,
		KRYPTOS
	}

	/**
	 * Null until set; nothing here falls back to a default service.
	 */
	private ServiceType serviceType;
	private String username;
	/**
	 * The password is held as a plain String for as long as this object lives.
	 */
	private String password;
	private String couponCode;
	/**
	 * Boxed, so an unanswered choice stays null rather than false.
	 */
	private Boolean receiveUpdates;
	/**
	 * The name, phone, title and description fields are free text that nothing here requires or
	 * trims.
	 */
	private String firstName;
	private String lastName;
	private String phoneNumber;
	private String title;
	private String description;

	public ServiceType getServiceType() {
		return serviceType;
	}
	public void setServiceType(ServiceType serviceType) {
		this.serviceType = serviceType;
	}

	public String getUsername() {
		return username;
	}
	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}
	public void setPassword(String password) {
		this.password = password;
	}

	public String getCouponCode() {
		return couponCode;
	}
	public void setCouponCode(String couponCode) {
		this.couponCode = couponCode;
	}

	public Boolean getReceiveUpdates() {
		return receiveUpdates;
	}
	public void setReceiveUpdates(Boolean receiveUpdates) {
		this.receiveUpdates = receiveUpdates;
	}

	public String getFirstName() {
		return firstName;
	}
	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}
	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}
	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}
	public void setDescription(String description) {
		this.description = description;
	}
}
