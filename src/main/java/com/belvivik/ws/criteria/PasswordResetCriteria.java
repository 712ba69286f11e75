/*
 * Adds seven string filters to the inherited paging and sort fields. Only getters exist and no
 * code here assigns the fields, so each stays null unless it is set from outside this class.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for password reset listings. The request sends each field as its own parameter; created
 * and verified are range strings.
 */
public class PasswordResetCriteria extends ListCriteria {

	private String username;
	private String companyId;
	private String status;
	/**
	 * created and verified stay raw strings; no range parsing happens here.
	 */
	private String created;
	private String verified;
	private String requestIp;
	private String verifyIp;

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return the companyId
	 */
	public String getCompanyId() {
		return companyId;
	}

	/**
	 * @return the status
	 */
	public String getStatus() {
		return status;
	}

	/**
	 * @return the created
	 */
	public String getCreated() {
		return created;
	}

	/**
	 * @return the verified
	 */
	public String getVerified() {
		return verified;
	}

	/**
	 * @return the requestIp
	 */
	public String getRequestIp() {
		return requestIp;
	}

	/**
	 * @return the verifyIp
	 */
	public String getVerifyIp() {
		return verifyIp;
	}

}
