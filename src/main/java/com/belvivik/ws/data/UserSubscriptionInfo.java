/*
 * Records a user's subscription to a service: its creator and approver ids, status, request and
 * approval dates, and license details, on a class extending Expirable. In JSON the service appears
 * only as a flat serviceId, because the ServiceInfo object and the three linked UserInfo objects
 * are ignored. Callers attach those linked objects, and they feed the derived username and
 * service-name getters.
 */
package com.belvivik.ws.data;

import com.belvivik.config.ServiceLicense;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class UserSubscriptionInfo extends Expirable
{
	private String userId;

	/**
	 * It starts as an empty ServiceInfo so the serviceId accessors have an object to read and
	 * write. Those accessors need a non-null service; getServiceName checks for null itself.
	 */
	private ServiceInfo service = new ServiceInfo();

	private String approverId;
	private String creatorId;
	private String status;
	private Date requested;
	private Date approved;

	private ServiceLicense serviceLicense = new ServiceLicense();
	private String licenseType;

	private UserInfo user;
	private UserInfo creator;
	private UserInfo approver;

	public String getUserId()
	{
		return userId;
	}

	public void setUserId(String userId)
	{
		this.userId = userId;
	}

	@JsonIgnore
	public ServiceInfo getServiceInfo()
	{
		return service;
	}

	@JsonIgnore
	public void setServiceInfo(ServiceInfo service)
	{
		this.service = service;
	}

	public String getServiceId()
	{
		return service.getId();
	}

	/**
	 * Writes into the current ServiceInfo rather than replacing it, so a service set earlier
	 * through setServiceInfo keeps its other fields and takes the new id.
	 */
	public void setServiceId(String serviceId)
	{
		this.service.setId(serviceId);
	}

	public String getApproverId()
	{
		return approverId;
	}

	public void setApproverId(String approverId)
	{
		this.approverId = approverId;
	}

	public String getCreatorId()
	{
		return creatorId;
	}

	public void setCreatorId(String creatorId)
	{
		this.creatorId = creatorId;
	}

	public String getStatus()
	{
		return status;
	}

	public void setStatus(String status)
	{
		this.status = status;
	}

	public Date getRequested()
	{
		return requested;
	}

	public void setRequested(Date requested)
	{
		this.requested = requested;
	}

	public Date getApproved()
	{
		return approved;
	}

	public void setApproved(Date approved)
	{
		this.approved = approved;
	}

	public ServiceLicense getServiceLicense()
	{
		return serviceLicense;
	}

	public void setServiceLicense(ServiceLicense serviceLicense)
	{
		this.serviceLicense = serviceLicense;
	}

	public String getLicenseType()
	{
		return licenseType;
	}

	public void setLicenseType(String licenseType)
	{
		this.licenseType = licenseType;
	}

	@JsonIgnore
	public UserInfo getUser()
	{
		return user;
	}

	@JsonIgnore
	public void setUser(UserInfo user)
	{
		this.user = user;
	}

	@JsonIgnore
	public UserInfo getCreator()
	{
		return creator;
	}

	@JsonIgnore
	public void setCreator(UserInfo creator)
	{
		this.creator = creator;
	}

	@JsonIgnore
	public UserInfo getApprover()
	{
		return approver;
	}

	@JsonIgnore
	public void setApprover(UserInfo approver)
	{
		this.approver = approver;
	}

	@JsonIgnore
	public String getUsername()
	{
		// Each username helper returns null until the matching UserInfo has been attached.
		return user==null? null: user.getUsername();
	}
	@JsonIgnore
	public String getCreatorUsername()
	{
		return creator==null? null: creator.getUsername();
	}
	@JsonIgnore
	public String getApproverUsername()
	{
		return approver==null? null: approver.getUsername();
	}

	@JsonIgnore
	public String getServiceName()
	{
		return service==null? null: service.getName();
	}
}
