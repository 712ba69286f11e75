/*
 * Pairs a company id with its gatekeeper configuration. Jackson sets the configuration as an
 * object, and callers can also set it from a JSON string.
 */
package com.belvivik.ws.data;

import com.belvivik.config.GatekeeperConfig;
import com.belvivik.util.JsonUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

public class GatekeeperConfigInfo extends EntityInfo {
	protected String companyId;
	protected GatekeeperConfig config = null;

	public String getCompanyId() {
		return companyId;
	}
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}
	public GatekeeperConfig getConfig() {
		return this.config;
	}
	@JsonProperty
	public void setConfig(GatekeeperConfig config) {
		this.config = config;
	}

	/**
	 * Hidden from Jackson so that the object setter is used. A null parse result becomes a new
	 * GatekeeperConfig, so this setter never leaves config null.
	 */
	@JsonIgnore
	public void setConfig( String configStr ) {
		config = JsonUtil.forJsonString(configStr, GatekeeperConfig.class);
		if( config == null )
			config = new GatekeeperConfig();
	}
}
