package com.belvivik.security;

import com.belvivik.data.DataObject;
import com.belvivik.enumeration.DataObjectType;
import com.belvivik.logging.Log;
import com.belvivik.logging.ServiceLogger;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import javax.crypto.SecretKey;

/**
 * Security token.  Rather trivially just contains a key that can be used to encrypt channel
 * traffic.
 * 
 */
@JsonIgnoreProperties("data")
public class SecurityToken extends DataObject {

    private ServiceLogger logger = Log.getLogger(SecurityToken.class);
    
	/**
	 * userId and epid default to empty strings, while circleId and companyId default to null.
	 */
	protected String  userId = "";
	protected String  epid = "";
	protected String  circleId;
	protected String  companyId;
	
	/**
	 * Stays null until init runs for a SESSION token or setKey is called.
	 */
	protected CryptoKey key = null;
	protected SecurityTokenType tokenType;

	/**
	 * Obligatory no-arg constructor
	 */
	public SecurityToken() {
		super();
		// tokenType is left null, so init does nothing until setTokenType is called.
		type = DataObjectType.SECURITY_TOKEN;
	}
	
	/**
	 * Constructor.
	 * @param type The token type.
	 * @param token_id The token ID.
	 */
	public SecurityToken(SecurityTokenType type, String token_id) {
		// Does not generate a key; call init for that.
		this.type = DataObjectType.SECURITY_TOKEN;
		this.id = token_id;
		this.tokenType = type;
	}
	
	/**
	 * Inner class, so every instance is tied to an enclosing SecurityToken.
	 */
	public class SecurityTokenException extends Exception {
		private static final long serialVersionUID = 1L;
	}
	
	/**
	 * Generate the session key.
	 */
	public void init() throws SecurityTokenException {
		// NONCE tokens get no key here.
		if (this.tokenType == SecurityTokenType.SESSION) {
			SecretKey skey;
			try {
				skey = RandomGenerator.getInstance().generateSymmetricKey();
				// Each call replaces the key, so calling init twice yields a new session key.
				key = new CryptoKey();
				key.setSymmetricKey(skey);
			} catch (Exception e) {
				logger.error("Unable to generate symmetric key. {}", e);
				throw new SecurityTokenException();
			}
		}
	}
	
	/**
	 * Get encoded version of underlying key.
	 * @return
	 */
	@JsonIgnore
	public byte[] getEncoded() {
		// Only the symmetric part of the key is encoded.
		return (this.key == null ? null : key.getSymmetricKey().getEncoded());
	}
	
	/**
	 * Set the type of token.
	 * @param type
	 */
	public void setTokenType(SecurityTokenType type) {
		this.tokenType = type;
	}
	
	/**
	 * Get the type of token.
	 * @return
	 */
	public SecurityTokenType getTokenType() {
		return this.tokenType;
	}
	
	/**
	 * Set the user ID.
	 * @param userId
	 */
	public void setUserId(String userId) {
		this.userId = userId;
	}
	
	/**
	 * Get the user ID.
	 * @return
	 */
	public String getUserId() {
		return this.userId;
	}
	
	/**
	 * Set the endpoint ID.
	 * @param epid
	 */
	public void setEndpointId(String epid) {
		this.epid = epid;
	}
	
	/**
	 * Get the endpoint ID.
	 * @return
	 */
	public String getEndpointId() {
		return this.epid;
	}
	
	/**
	 * Get the circle ID.
	 * @return
	 */
	public String getCircleId() {
		return this.circleId;
	}
	
	/**
	 * Set the circle ID.
	 * @param id
	 */
	public void setCircleId(String id) {
		this.circleId = id;
	}
	
	/**
	 * Get the company ID.
	 * @return
	 */
	public String getCompanyId() {
		return this.companyId;
	}
	
	/**
	 * Set the company ID.
	 * @param id
	 */
	public void setCompanyId(String id) {
		this.companyId = id;
	}
		
	/**
	 * Get the internal key.
	 * @return
	 */
	public CryptoKey getKey() {
		return this.key;
	}
	
	/**
	 * Set the key.
	 * @param key
	 */
	public void setKey(CryptoKey key) {
		this.key = key;
	}
	
}
