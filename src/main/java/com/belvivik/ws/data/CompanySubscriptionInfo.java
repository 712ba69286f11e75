/*
 * Holds one company's subscription to a service: plain ids, a status string, request and approval
 * dates, the service info and license, and linked company, creator and approver objects. The
 * linked objects and the name getters built on them are marked JsonIgnore, so only the ids,
 * status, dates, service info and license take part in JSON. Status can be set from a string or
 * from a SubscriptionStatus, and hasStatus compares it against an enum, so callers can work with
 * the enum while the field stays a string.
 */
package com.belvivik.ws.data;

import com.belvivik.config.ServiceLicense;
import com.belvivik.enumeration.SubscriptionStatus;
import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class CompanySubscriptionInfo extends Expirable {

	private String companyId;
	
	private String serviceId;
	
	private String creatorId;
	
	private String approverId;
	
	private String status;
	
	private Date requested;
	
	private Date approved;
	
	/**
	 * Starts as an empty ServiceInfo, so getServiceName does not take its null branch unless
	 * setServiceInfo(null) is called.
	 */
	private ServiceInfo serviceInfo = new ServiceInfo(); 
	
	/**
	 * Also pre-created, so getServiceLicense returns non-null until a null is set.
	 */
	private ServiceLicense serviceLicense = new ServiceLicense();

	/**
	 * Serialized form carries only companyId; this object is filled in separately and lost on a
	 * JSON round trip.
	 */
	private CompanyInfo company;
	
	private UserInfo creator;
	
	private UserInfo approver;
	
	public String getCompanyId() {
		return companyId;
	}

	public void setCompanyId(String id) {
		this.companyId = id;
	}

	public String getServiceId() {
		return serviceId;
	}
	
	public ServiceInfo getServiceInfo() {
		return serviceInfo;
	}

	public void setServiceInfo(
		ServiceInfo serviceInfo) {
		this.serviceInfo = serviceInfo;
	}

	public void setServiceId(String serviceId) {
		this.serviceId = serviceId;
	}

	public String getApproverId() {
		return approverId;
	}

	public void setApproverId(String approverId) {
		this.approverId = approverId;
	}

	public String getCreatorId() {
		return creatorId;
	}

	public void setCreatorId(String creatorId) {
		this.creatorId = creatorId;
	}

	public String getStatus() {
		return status;
	}

	/**
	 * With two setStatus overloads, this annotation and the JsonIgnore below make Jackson bind
	 * "status" to the String one.
	 */
	@JsonProperty("status")
	public void setStatus(String status) {
		this.status = status;
	}

	@JsonIgnore
	public void setStatus( SubscriptionStatus status ) {
		// Stores the enum through StringUtil.getString so the field keeps a single string form
		// whichever overload was used.
		this.status = StringUtil.getString(status);
	}
	
	public boolean hasStatus( SubscriptionStatus status ) {
		// Compares the stored string with the enum via StringUtil.equal, so status set either way
		// can be tested against SubscriptionStatus values.
		return StringUtil.equal(this.status, status);
	}
	
	public Date getRequested() {
		return requested;
	}

	public void setRequested(Date requested) {
		this.requested = requested;
	}

	public Date getApproved() {
		return approved;
	}

	public void setApproved(Date approved) {
		this.approved = approved;
	}
	
	/**
	 * @return the serviceLicense
	 */
	public ServiceLicense getServiceLicense() {
		return serviceLicense;
	}

	/**
	 * @param serviceLicense the serviceLicense to set
	 */
	public void setServiceLicense(ServiceLicense serviceLicense) {
		this.serviceLicense = serviceLicense;
	}
	
	@JsonIgnore
	public CompanyInfo getCompany() {
		return company;
	}
	
	@JsonIgnore
	public void setCompany(CompanyInfo company) {
		this.company = company;
	}
	
	@JsonIgnore
	public UserInfo getCreator() {
		return creator;
	}
	
	@JsonIgnore
	public void setCreator(UserInfo creator) {
		this.creator = creator;
	}
	
	@JsonIgnore
	public UserInfo getApprover() {
		return approver;
	}
	
	@JsonIgnore
	public void setApprover(UserInfo approver) {
		this.approver = approver;
	}

	@JsonIgnore
	public String getServiceName() {
		// Each of these name getters returns null when its linked object was never set, instead of
		// throwing.
		return serviceInfo == null ? null : this.serviceInfo.getName();
	}
	
	@JsonIgnore
	public String getCompanyName() {
		return company == null ? null : this.company.getName();
	}
	
	@JsonIgnore
	public String getCreatorUsername() {
		return creator == null ? null : this.creator.getUsername();
	}
	
	@JsonIgnore
	public String getApproverUsername() {
		return approver == null ? null : this.approver.getUsername();
	}
	
}
