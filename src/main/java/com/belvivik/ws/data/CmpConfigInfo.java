package com.belvivik.ws.data;

import com.belvivik.config.CmpSystemConfig;

import java.util.Date;

public class CmpConfigInfo extends EntityInfo {

	private String systemId;

	private CmpSystemConfig.SystemType systemType;

	private CmpSystemConfig configParams;

	private Date created;

	/**
	 * @return the systemId
	 */
	public String getSystemId() {
		return systemId;
	}

	/**
	 * @param systemId the systemId to set
	 */
	public void setSystemId(
		String systemId) {
		this.systemId = systemId;
	}

	/**
	 * @return the systemType
	 */
	public CmpSystemConfig.SystemType getSystemType() {
		return systemType;
	}

	/**
	 * @param systemType the systemType to set
	 */
	public void setSystemType(
		CmpSystemConfig.SystemType systemType) {
		this.systemType = systemType;
	}

	/**
	 * @return the configParams
	 */
	public CmpSystemConfig getConfigParams() {
		return configParams;
	}

	/**
	 * @param configParams the configParams to set
	 */
	public void setConfigParams(
		CmpSystemConfig configParams) {
		this.configParams = configParams;
		// Each field is filled from the config only while it is still null, so values set earlier
		// win. configParams must not be null here unless both fields are already set; otherwise
		// this throws NullPointerException.
		if (this.systemId == null) { this.systemId = configParams.getSystemId(); }
		if (this.systemType == null) { this.systemType = configParams.getSystemType(); }
	}

	/**
	 * @return the created
	 */
	public Date getCreated() {
		return created;
	}

	/**
	 * @param created the created to set
	 */
	public void setCreated(
		Date created) {
		this.created = created;
	}

}
