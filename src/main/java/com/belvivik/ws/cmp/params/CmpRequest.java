/*
 * Base for all requests: stores gateway, session, system, user, password, type, DH public key and
 * signature under bundle keys, and signs the request. computeSignature joins the values of a fixed
 * subset of keys into a prefix and appends the encrypted parameters when present. It then returns,
 * as hex, the HMAC of that data with the given token. Subclasses set their type in the
 * constructor, so for them the type is part of the signed prefix.
 */
package com.belvivik.ws.cmp.params;

import com.belvivik.security.CryptoEngine;
import com.belvivik.security.DHKeyInfo;
import com.belvivik.util.ArrayUtil;
import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonValue;

public class CmpRequest extends CmpParamBase {

	final public static String P_GATEWAY = "gateway";
	final public static String P_GATEWAY_ID = "gatewayId";
	final public static String P_PASSWORD = "password";
	final public static String P_SESSION_TOKEN_ID = "sessionTokenId";
	final public static String P_SYSTEM_ID = "systemId";
	final public static String P_USER_ID = "userId";
	final public static String P_TYPE = "type";
	final public static String P_DH_PUB_KEY = "dhPubKey";
	
	final public static String P_SIGNATURE = "signature";
	
	/**
	 * These are the keys that get signed, in this order. gatewayId, password and signature are
	 * left out, so changing them does not change the signature, while reordering this array
	 * changes every signature.
	 */
	private final String[] AUTH_PARAMS =  {
			P_GATEWAY, 
			P_SESSION_TOKEN_ID, 
			P_SYSTEM_ID, 
			P_USER_ID, 
			P_DH_PUB_KEY, 
			P_TYPE};
	
	public enum CmpRequestType {
		
		AUTH,
		
		TEST,

		SAP_FUNC,
		SAP_ECHO,
		SAP_ABS_QU,
		SAP_ABS_CR;
		
		/**
		 * Makes Jackson write each constant as its name, e.g. SAP_ABS_QU.
		 */
		@JsonValue
		@Override
		public String toString() {

			return name();
		}
	}

	public CmpRequest() {
	}

	public CmpRequest(CmpRequestType type) {

		setType(type);
	}

	/**
	 * Throws IllegalArgumentException for a null or empty token. Returns null if the HMAC comes
	 * back empty, or if an exception is caught and printed.
	 */
	public String computeSignature(byte[] token) {

		String signature = null;
		if (token != null && token.length > 0) {

			try {

				byte[] prefix = getTransactionAuthPrefix().getBytes("utf-8");
				byte[] sig;

				if (this.getEncryptedParams() == null) {
					
					sig = CryptoEngine.getInstance().simpleHmac(prefix, token);
				}
				else {
					
					// Example: with gateway "gw1" and userId "u7" set, the prefix is "gw1u7", and
					// its UTF-8 bytes come before the encrypted bytes in the hashed data.
					byte[] allData = ArrayUtil.concatenate(prefix,
							this.getEncryptedParams());
					
					sig = CryptoEngine.getInstance().simpleHmac(allData, token);
				}
				
				if (sig != null && sig.length > 0) {

					signature = StringUtil.getHexString(sig);
				}
			} catch (Exception e) {

				e.printStackTrace();
			}
		} else {

			throw new IllegalArgumentException("Token cannot be empty.");
		}

		return signature;
	}

	/**
	 * Values are joined with no separator and absent keys are skipped, so a bundle with none of
	 * these keys yields an empty prefix.
	 */
	private String getTransactionAuthPrefix() {

		StringBuilder b = new StringBuilder();
		for (String p : AUTH_PARAMS) {

			if (existsKey(p)) {

				b.append(getString(p));
			}
		}

		return b.toString();
	}

	@JsonIgnore
	public String getSessionTokenId() {

		return getString(P_SESSION_TOKEN_ID);
	}

	@JsonIgnore
	public void setSessionTokenId(String sessionTokenId) {

		set(P_SESSION_TOKEN_ID, sessionTokenId);
	}

	@JsonIgnore
	public CmpRequestType getType() {

		return get(P_TYPE, CmpRequestType.class);
	}

	@JsonIgnore
	public void setType(CmpRequestType type) {

		set(P_TYPE, type);
	}

	@JsonIgnore
	public String getGateway() {

		return getString(P_GATEWAY);
	}

	@JsonIgnore
	public void setGateway(String gateway) {

		set(P_GATEWAY, gateway);
	}

	@JsonIgnore
	public String getGatewayId() {

		return getString(P_GATEWAY_ID);
	}

	@JsonIgnore
	public void setGatewayId(String gatewayId) {

		set(P_GATEWAY_ID, gatewayId);
	}

	@JsonIgnore
	public String getSystemId() {

		return getString(P_SYSTEM_ID);
	}

	@JsonIgnore
	public void setSystemId(String systemId) {

		set(P_SYSTEM_ID, systemId);
	}

	@JsonIgnore
	public String getUserId() {

		return getString(P_USER_ID);
	}

	@JsonIgnore
	public void setUserId(String userId) {

		set(P_USER_ID, userId);
	}

	@JsonIgnore
	public String getPassword() {

		return getString(P_PASSWORD);
	}

	@JsonIgnore
	public void setPassword(String password) {

		set(P_PASSWORD, password);
	}

	@JsonIgnore
	public DHKeyInfo getDhPubKey() {

		// Unlike the plain set/get used for the other keys, the key goes through setJson and
		// getJson as a DHKeyInfo.
		return getJson(P_DH_PUB_KEY, DHKeyInfo.class);
	}

	@JsonIgnore
	public void setDhPubKey(DHKeyInfo key) {

		setJson(P_DH_PUB_KEY, key);
	}

	@JsonIgnore
	public String getSignature() {

		return getString(P_SIGNATURE);
	}

	@JsonIgnore
	public void setSignature(String signature) {

		set(P_SIGNATURE, signature);
	}	
}
