/*
 * Plain holder for one row of a user-login report: a Long login count plus the user's id and name.
 * It is registered in ReportParam under "tul", and its fields are public.
 */
package com.belvivik.ws.report;

public class UsageTopUserLoginRecord {

	public Long 		noOfLogins;
    public String 		userId;    
    public String 		userName;
	
    public UsageTopUserLoginRecord() {}
    
    /**
     * Arguments are taken in the order count, user id, user name.
     */
    public UsageTopUserLoginRecord(Long noOfLogins, String user_id, String user_name) {
        this.noOfLogins = noOfLogins;
        this.userId = user_id;
        this.userName = user_name;
    }
	
	public Long getNoOfLogins() {
		return noOfLogins;
	}

	public void setNoOfLogins(Long noOfLogins) {
		this.noOfLogins = noOfLogins;
	}

	public String getUserId() {
		return userId;
	}

	public void setUserId(String user_id) {
		this.userId = user_id;
	}
	
	public String getUserName() {
		return userName;
	}

	public void setUserName(String user_name) {
		this.userName = user_name;
	}
}
