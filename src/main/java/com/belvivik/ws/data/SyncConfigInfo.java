/*
 * Plain mutable bean that groups a sync setup's identifiers, cloud type with its CloudConfig, and
 * storage name; it has no logic, and each field stays null until its setter runs.
 */
package com.belvivik.ws.data;

import com.belvivik.config.CloudConfig;

public class SyncConfigInfo
{
	private String adminUserId;
	private String companyId;
	private String cloudType;
	/**
	 * Held by reference, so the getter returns this same object and changes made through it show
	 * up here.
	 */
	private CloudConfig cloudConfig;
	private String storageName;

	public SyncConfigInfo()
	{

	}

	public String getAdminUserId()
	{
		return adminUserId;
	}

	public void setAdminUserId(String adminUserId)
	{
		this.adminUserId = adminUserId;
	}

	public String getCompanyId()
	{
		return companyId;
	}

	public void setCompanyId(String companyId)
	{
		this.companyId = companyId;
	}

	public String getCloudType()
	{
		return cloudType;
	}

	public void setCloudType(String cloudType)
	{
		this.cloudType = cloudType;
	}

	public CloudConfig getCloudConfig()
	{
		return cloudConfig;
	}

	public void setCloudConfig(CloudConfig cloudConfig)
	{
		this.cloudConfig = cloudConfig;
	}

	public String getStorageName()
	{
		return storageName;
	}

	public void setStorageName(String storageName)
	{
		this.storageName = storageName;
	}
}
