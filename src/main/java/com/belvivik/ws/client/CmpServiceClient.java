package com.belvivik.ws.client;

import com.belvivik.config.CmpServiceConfig;
import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.DHKeyInfo;
import com.belvivik.security.DHParamInfo;
import com.belvivik.security.RandomGenerator;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.common.AuthenticatedServiceClient;
import com.belvivik.ws.cmp.params.CmpAuthRequest;
import com.belvivik.ws.cmp.params.CmpRequest;
import com.belvivik.ws.parameter.cmp.CmpServiceRequest;
import com.belvivik.ws.parameter.cmp.CmpServiceResult;
import com.belvivik.ws.proxy.ServiceProxyManager;

import java.io.UnsupportedEncodingException;

/**
 * The CmpServiceClient provides methods to be used during a CMP session / transaction.
 */
public class CmpServiceClient extends AuthenticatedServiceClient {

	/**
	 * Creates a <tt>CmpServiceClient</tt> instance using the given
	 * {@link ServiceProxyManager}.
	 */
	public CmpServiceClient(ServiceProxyManager manager) {
		super(manager);
	}
	
	/**
	 * Gets the CMP configuration parameters. See 
	 * {@link #getConfig(String)} regarding the gateway parameter.
	 * @return the CMP configuration parameters
	 */
	public CmpServiceConfig getConfig() {
		return getConfig(null);
	}
	
	/**
	 * Gets the CMP configuration parameters. 
	 * @param gateway user provided gateway or null to get the default CMP parameters 
	 * of the given authentication.
	 * @return the CMP configuration params
	 */
	public CmpServiceConfig getConfig(String gateway) {
		CmpServiceRequest.GetConfig p = new CmpServiceRequest.GetConfig();
		p.setGateway(gateway);
		CmpServiceResult.GetConfig r = getResult(p, CmpServiceResult.GetConfig.class);
		// Null when no result came back. getLastStatus then reports why.
		return r == null ? null : r.cmpConfig;
	}
	
	/**
	 * Checks if the credential information contains configuration params. The params
	 * will be obtained if the information are not setup properly.
	 * @return true if the CMP params are set up properly
	 */
	public boolean checkConfig() {
		return checkConfig(null);
	}
	
	/**
	 * A null gateway always refetches, so checkConfig() never reuses cached params. On failure the
	 * cached params stay unchanged and false is returned.
	 */
	public boolean checkConfig(String gateway) {
		boolean ok = true;
		CmpServiceConfig config = getUserCredential().getCmpParams();
		if (config == null || gateway == null || !StringUtil.equal(config.getGateway(), gateway, true)) {
			CmpServiceConfig params = getConfig(gateway);
			if (params == null) {
				logger.warn("Failed to obtain cmp configuration params. {}", getLastStatusMessage());
				ok = false;
			} else {
				getUserCredential().setCmpParams(params);
			}
		}
		return ok;
	}
	
	/**
	 * Generates the CMP DH key and derives the shared key with the configured public key.
	 * The CMP parameters must be present in the service credential object. Otherwise,
	 * use {@link #checkConfig()} prior to calling this method.
	 * @return true if the keys are set up
	 */
	public boolean setupKeys() {
		boolean ok = true;
		if (getUserCredential() == null || getUserCredential().getCmpParams() == null) {
			logger.warn("User credential must be setup before setting up the keys.");
			ok = false;
		} else if (getUserCredential().getDhKey() != null) {
			logger.debug("Key already setup.");
		} else {
			// generates DH key
			CmpServiceConfig params = getUserCredential().getCmpParams();
			DHKeyInfo pubKey = params.getPublicKey();
			DHParamInfo dhParams = params.getDhParams();
			if (pubKey == null || dhParams == null) {
				logger.warn("CMP configuration doesn't contain key parameters.");
				ok = false;
			} else {
				// The DH parameters from the config are set before the key is generated.
				RandomGenerator.setDHParameters(dhParams);
				DHKeyInfo k;
				try {
					k = RandomGenerator.
							getInstance().
							generateDHKey(null);
					getUserCredential().setDhKey(k);
				} catch (RandomGenerator.RandomGeneratorException e) {
					logger.warn("Failed to generate DH key.", e);
					// Returning here leaves no CMP key stored, because the shared key is derived
					// only after a key exists.
					return false;
				}
				
				// derive the shared key from the server's public key
				Certificate cmpKey = getUserCredential().getDhKey().getAgreedCert(pubKey);				
				getUserCredential().setCmpKey(cmpKey);
			}
		}
		return ok;
	}
	
	/**
	 * Gets the result of a CMP transaction. The actual request object varies
	 * depending on the transaction.
	 * @param p the request object of a specific CMP transaction
	 * @param clazz the class type of the returning CMP object (plus {@link CmpServiceResult} )
	 * @return the result object
	 */
	public <T extends CmpServiceResult.CmpTransResult> T getCmpTransResult(CmpServiceRequest.CmpTransBase p, 
			Class<T> clazz) {
		T r = null;
		if (p == null || clazz == null) {
			status = 100002;
		} else {
			// Requires p to carry a CMP request. Its gateway decides which config is checked.
			String gateway = p.getCmpRequest().getGateway();
			if (StringUtil.isNullOrEmpty(gateway)) {
				logger.warn("Gateway in CMP request cannot be empty.");
				status = 100002;
			} else if (!checkConfig(gateway)) {
				// configuration could not be obtained
			} else if (!setupKeys()) {
				status = 100007;
			} else {
				byte[] req, enc;
				try {
					// The plaintext request is sent only in encrypted form, under the shared key
					// derived in setupKeys.
					req = p.getCmpRequestString().getBytes("utf-8");
					enc = CryptoEngine.encrypt(getUserCredential().getCmpKey(), req);
				} catch (CryptoEngine.CryptoEngineException e) {
					logger.warn("Failed to encrypt cmp request.");
					status = 1013;
					return null;
				} catch (UnsupportedEncodingException e) {
					logger.warn("Cannot get UTF-8 encoded request.");
					status = 100002;
					return null;
				}
				// Only the public half of the client DH key goes out, so the server can derive the
				// same shared key.
				DHKeyInfo pub = getUserCredential().getDhKey().getPublic(true);
				CmpAuthRequest c = getUserCredential().getCmpCredential();
				// The outgoing request carries routing, identity, the DH public key and the
				// encrypted payload, not the plaintext.
				CmpRequest encReq = new CmpRequest(p.getCmpRequest().getType());
				encReq.setSessionTokenId(p.getCmpRequest().getSessionTokenId());
				encReq.setGateway(p.getCmpRequest().getGateway());
				encReq.setSystemId(c.getSystemId());
				encReq.setUserId(c.getUserId());
				encReq.setType(p.getCmpRequest().getType());
				encReq.setDhPubKey(pub);
				encReq.setEncryptedParams(enc);
				// Signed with the CMP token only after every field of the request is set.
				String sig = encReq.computeSignature(getUserCredential().getCmpToken());
				if (StringUtil.isNullOrEmpty(sig)) {
					logger.warn("Failed to sign transaction request.");
					status = 100007;
				} else {
					encReq.setSignature(sig);
					// p is modified in place, so afterwards it holds the encrypted request, not
					// the caller's original.
					p.setCmpRequest(encReq);
					r = super.getResult(p, clazz);
					// A missing result or payload returns null. Any status was already set by the
					// base request path.
					if (r == null || r.cmpResult == null) {
						return null;
					}
					logger.debug("Has raw cmpResult: {}", JsonUtil.toJsonString(r.cmpResult));
					if (r.cmpResult != null) {
						try {
							// The decrypted bytes replace cmpResult in place. A decryption failure
							// discards the whole result with status 1012.
							byte[] dec = CryptoEngine.decrypt(getUserCredential().getCmpKey(), r.cmpResult);
							r.cmpResult = dec;
							logger.debug("Has decrypted cmpResult ({} bytes)", dec.length);
						} catch (CryptoEngine.CryptoEngineException e) {
							logger.warn("Failed to decrypt cmp result.");
							status = 1012;
							r = null;
						}
					}
				}
			}
		}
		return r;		
	}
}
