package com.belvivik.ws.criteria;

/**
 * Filter for CMP event listings. Every field is a plain string, stored as given with no parsing or
 * checking.
 */
public class CmpEventCriteria extends ListCriteria {

	private String eventType;
	
	/**
	 * The event time stays text, so any range or date format is left to whoever reads the
	 * criteria.
	 */
	private String eventTime;
	
	private String cmpUser;
	
	private String requestId;
	
	/**
	 * ipAddr and clientIp are separate filters, and neither setter checks the address format.
	 */
	private String ipAddr;
	
	private String clientIp;

	/**
	 * @return the eventType
	 */
	public String getEventType() {
		return eventType;
	}

	/**
	 * @param eventType the eventType to set
	 */
	public void setEventType(
		String eventType) {
		this.eventType = eventType;
	}

	/**
	 * @return the eventTime
	 */
	public String getEventTime() {
		return eventTime;
	}

	/**
	 * @param eventTime the eventTime to set
	 */
	public void setEventTime(
		String eventTime) {
		this.eventTime = eventTime;
	}

	/**
	 * @return the cmpUser
	 */
	public String getCmpUser() {
		return cmpUser;
	}

	/**
	 * @param cmpUser the cmpUser to set
	 */
	public void setCmpUser(
		String cmpUser) {
		this.cmpUser = cmpUser;
	}

	/**
	 * @return the requestId
	 */
	public String getRequestId() {
		return requestId;
	}

	/**
	 * @param requestId the requestId to set
	 */
	public void setRequestId(
		String requestId) {
		this.requestId = requestId;
	}

	/**
	 * @return the ipAddr
	 */
	public String getIpAddr() {
		return ipAddr;
	}

	/**
	 * @param ipAddr the ipAddr to set
	 */
	public void setIpAddr(
		String ipAddr) {
		this.ipAddr = ipAddr;
	}

	/**
	 * @return the clientIp
	 */
	public String getClientIp() {
		return clientIp;
	}

	/**
	 * @param clientIp the clientIp to set
	 */
	public void setClientIp(
		String clientIp) {
		this.clientIp = clientIp;
	}
	
	
}
