/*
 * Adds a validity window. isValid tests the current time against it, inclusive at both ends, and
 * treats a null bound as open.
 */
package com.belvivik.ws.data;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class Expirable extends EntityInfo {
	public Date validFrom;
	public Date expiry;
	
	
	/**
	 * Both bounds start at the epoch, so isValid returns false on a fresh instance until expiry is
	 * moved or cleared.
	 */
	public Expirable() {
		this.validFrom = new Date( 0 );
		this.expiry = new Date( 0 );
	}
	
	public Date getValidFrom() { return validFrom; }
	public void setValidFrom(Date validFrom) { this.validFrom = validFrom; }
	
	public Date getExpiry() { return expiry; }
	public void setExpiry(Date expiry) { this.expiry = expiry; }

	@JsonIgnore
	public boolean isValid() {
		Date now = new Date();
		return ( ( validFrom == null ) || !now.before( validFrom ) ) && ( ( expiry == null ) || !now.after( expiry ) );
	}
	
}
