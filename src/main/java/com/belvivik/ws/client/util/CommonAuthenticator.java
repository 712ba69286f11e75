/*
 * Drives app login against the web services, picking a CLOAK or KRYPTOS flow from
 * ServiceProxyManager's proxy mode. Both flows end in commonLogin, which logs in through the auth
 * provider or reuses a session, completes second stage MFA, auto-registers the user and saves the
 * user profile. KRYPTOS adds endpoint registration and certificate creation and protection; CLOAK
 * adds certificate recovery from the server. All methods share the status field, which each step
 * overwrites and getStatus exposes, and the credential held by the shared ServiceProxyManager, so
 * credentials or a token must be set before a login call.
 */
package com.belvivik.ws.client.util;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.belvivik.data.DataObject;
import com.belvivik.db.tables.UserProfile;
import com.belvivik.security.AccessRights;
import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.EncryptionCommand;
import com.belvivik.security.License;
import com.belvivik.security.LicenseCommand;
import com.belvivik.security.RandomGenerator;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.PhoneUtils;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.StatusCode;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.client.UserCredential;
import com.belvivik.ws.client.common.AuthProvider;
import com.belvivik.ws.client.common.EndpointClient;
import com.belvivik.ws.client.common.UserClient;
import com.belvivik.ws.data.CompanyCertificateInfo;
import com.belvivik.ws.data.EndpointInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.data.UserRegistrationInfo;
import com.belvivik.ws.proxy.CertificateServiceProxy;
import com.belvivik.ws.proxy.RootKeyServiceProxy;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.UserRegistrationProxy;
import com.belvivik.ws.proxy.parameter.GetCloakCertificateRequest;
import com.belvivik.ws.proxy.parameter.GetCloakCertificateResult;
import com.belvivik.ws.proxy.parameter.RegisterUserResult;

import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CommonAuthenticator
{
	private static final Logger logger = LoggerFactory.getLogger(CommonAuthenticator.class.getSimpleName());

	/**
	 * Singleton, rebuilt when the application context changes and set to null by logout.
	 */
	private static CommonAuthenticator instance = null;

	private Context context;
	private ServiceProxyManager pm;

	/**
	 * One-shot second stage code: commonLogin clears it after a renew attempt, whether or not the
	 * attempt succeeded.
	 */
	private Long mfaCode;

	/**
	 * Result code of the most recent step; on failure it holds the code of the step that stopped
	 * the flow.
	 */
	private int status = 0;

	private CommonAuthenticator(@NonNull Context c)
	{
		context = c;
		pm = ServiceProxyManager.getInstance(context);
	}

	public synchronized static CommonAuthenticator getInstance(@NonNull Context ctx)
	{
		// Normalising to the application context lets every caller in the app share one instance,
		// and the instance never holds the caller's own context.
		Context appContext = ctx.getApplicationContext();	
		if (
            (instance == null ) ||
            (instance.context != appContext)
            )
        { 
            instance = new CommonAuthenticator(appContext);
        }

		return instance;
	}

	public synchronized static CommonAuthenticator getInstance(@NonNull Context ctx, String userName, String password)
	{
		// Credentials go to the proxy manager, where commonLogin reads them on the next login.
		instance = getInstance(ctx);
		instance.pm.setCredential(userName, password);

		return instance;
	}

	public int login()
	{
		int status;

		// The result is kept in a local variable; the field is set only by the flow methods, so
		// the default branch returns 100007 without changing getStatus.
		switch (ServiceProxyManager.getProxyMode())
		{
			case CLOAK:
				status = loginCloak();
				break;
			case KRYPTOS:
				status = loginKryptos();
				break;
			default:
				status = 100007;
		}

		return status;
	}

	public void setUserPassword(String userName, String password)
	{
		pm.setCredential(userName, password);
	}

	public void setOAuthToken(String subType, String oauthToken)
	{
		pm.setOAuthToken(subType, oauthToken);
	}

	public int getStatus() { return status; }

	public void setMfaCode(Long code)
	{
		// Zero is treated like null, so commonLogin returns 100028 instead of sending 0 as a code.
		mfaCode = (code != null && code != 0) ? code : null;
	}

	public int login(boolean webLoginMode, Long mfa)
	{
		pm.setWebLoginMode(webLoginMode);
		setMfaCode(mfa);

		return commonLogin();
	}

	public int login(boolean webLoginMode)
	{
		return login(webLoginMode, null);
	}

	/**
	 * Performs login, second stage MFA, user auto registration and user profile update.
	 */
	private int commonLogin()
	{
		boolean ln = false;

		logger.debug("Common Login. Web login mode: {}", pm.isWebLoginMode());

		AuthProvider authProvider = pm.getAuthProvider();
		UserCredential ucr = pm.getCredential();
		logger.debug("Login with credential: {}", ucr.getUserName());

		// A live session skips the provider login and starts from status 0; the MFA, registration
		// and profile steps below still run on every call.
		if (pm.hasSession())
		{
			logger.info("Session is still valid.");
			status = 0;
		}
		else
		{
			ln = authProvider.login();
			// The provider's last status is kept even after a successful login, so a nonzero code
			// can reach the profile-update check below.
			status = authProvider.getLastStatus();
			if (!ln)
			{
				logger.warn("Login failed. Status={}", StatusCode.toString(status));
				return status;
			}

			logger.info("Login successful");
		}

		// Check for MFA next
		if (ucr.getMfaPending() == Boolean.TRUE)
		{
			if (mfaCode == null)
			{
				logger.warn("MFA is pending but MFA code is not set.");
				status = 100028;

				return status;
			}
			else
			{
				logger.info("Second stage MFA login.");

				ln = authProvider.renew(mfaCode);
				// Cleared before the result is checked, so a rejected code is never sent again and
				// the caller must set a new one.
				mfaCode = null;

				if (!ln)
				{
					logger.warn("Failed to complete second stage MFA login.");
					status = authProvider.getLastStatus();
					return status;
				}

				logger.info("MFA code verified.");
				// Clearing the flag makes later commonLogin calls with this credential skip the
				// MFA block.
				ucr.setMfaPending(false);
			}
		}
		
		// If user requires password change, stop here.
		if ("RESET_PASS".equalsIgnoreCase(ucr.getUserStatus()))
        {
            logger.info("User is required to reset password.");
            status = 100027; 
            
            return status;
        }

		if (ServiceProxyManager.getServiceMode() != ServiceProxyManager.ServiceMode.CMP)
        {
            // Outside CMP service mode, auto-register the user if not yet registered
            //
            UserRegistrationInfo reginfo = null;
    
            ServiceProxyManager.ProxyMode proxyMode = ServiceProxyManager.getProxyMode();
            // Only a result of 8010 from the service check starts registration; any other value
            // leaves reginfo null and skips it.
            if (proxyMode == ServiceProxyManager.ProxyMode.CLOAK &&
                pm.hasCloakService() == 8010)
            {
                reginfo = new UserRegistrationInfo();
                reginfo.setServiceType(UserRegistrationInfo.ServiceType.CLOAK);
                reginfo.setUsername(ucr.getUserName());
            }
            else if (proxyMode == ServiceProxyManager.ProxyMode.KRYPTOS &&
                pm.hasKryptosService() == 8010)
            {
                reginfo = new UserRegistrationInfo();
                reginfo.setServiceType(UserRegistrationInfo.ServiceType.KRYPTOS);
                reginfo.setUsername(ucr.getUserName());
            }
            if (reginfo != null)
            {
                UserRegistrationProxy regproxy = pm.getRegistrationProxy();
                RegisterUserResult ru = regproxy.register(reginfo);
    
                // A failed registration does not return early; status becomes 100029, which is not
                // in the list below, so the profile is not saved.
                if (ru == null || ru.getStatus() != 0)
                {
                    logger.warn("User auto registration failed.");
                    status = 100029;
                }
                else
                {
                    logger.info("User auto registration successful.");
                }
            }
        }

		// Update the saved user profile
		//
		if (status == 0 ||
            status == 7009 ||
            status == 1022 ||
            status == 100013 ||
            status == 100027)
		{
			updateUserProfile();
		}

		return status;
	}

	/**
	 * Creates a secret certificate protected by a random passphrase, saves it under the user name
	 * and endpoint id, and returns it with the passphrase set. An empty epid falls back to the
	 * stored endpointId setting. Null is returned when that is also empty or when creating or
	 * saving throws; status is left unchanged.
	 */
	private Certificate generateLocalCert(String epid, UserCredential credential)
	{
		Certificate cert = null;

		if (TextUtils.isEmpty(epid))
		{
			epid = SettingsManager.getString(context, "endpointId");
			if (TextUtils.isEmpty(epid))
			{
				return null;
			}
		}

		String userId = null;
		// When a CMP credential is present, its user id is used instead of the credential's own.
		if(credential.getCmpCredential()==null){
			userId = credential.getUserId();
		}else {
			userId = credential.getCmpCredential().getUserId();
		}

		try
		{
			String passphrase = RandomGenerator.getInstance().generatePassphrase();
			cert = CryptoEngine.getInstance().createSecretCert(userId, passphrase, null);

			// Set and store the new certificate id
			//
			cert.setId(UUID.randomUUID().toString());
			SettingsManager.saveCertificate(context, credential.getUserName(), epid, cert);

			// The passphrase is set on the returned object only after the save call.
			cert.setPassphrase(passphrase);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			logger.error("Failed to create secret certificate", e);
			cert = null;
		}

		return cert;
	}

	/**
	 * Encrypt and protect the secret certificate.
	 * The AES key used for encryption is locked with a key license for each company root certificate.
	 */
	private Certificate protectCertificate(Certificate cert)
	{
		if (cert == null)
		{
			logger.error("Input cert cannot be null.");
			status = 100002;
			return null;
		}

		RootKeyServiceProxy cckc = pm.getRootKeyServiceProxy();
		List<CompanyCertificateInfo> localKeys = cckc.getRootCertificates();
		
		// The service status is checked before the list, so a failed call reports its own code
		// rather than 21107.
		if (cckc.getLastStatus() != 0)
		{
			logger.warn("Failed to get root keys. {}", cckc.getLastStatusMessage());
			status = cckc.getLastStatus();
			cert = null;
		}
		else if (localKeys == null || localKeys.size() == 0 || localKeys.get(0).getCertificate() == null)
		{
			logger.warn("Company root key not initialized.");
			status = 21107;
			cert = null;
		}
		else
		{
            Certificate rawCert = cert;

			try
			{
				// Encrypt the certificate with a random AES symmetric key
				//
				Certificate aesCert = CryptoEngine.getInstance().createSymmetricCert(cert.getId(), null);
				EncryptionCommand cryptoCommand = new EncryptionCommand(true);
				byte[] certData = JsonUtil.toJson(cert);
				cryptoCommand.setData(certData);
				cryptoCommand.setCertificate(aesCert);

				DataObject dataObject = CryptoEngine.getInstance().doCrypto(cryptoCommand);

				if (dataObject == null || dataObject.getData() == null)
				{
					throw new Exception("Failed to encrypt certificate with aes cert.");
				}

                byte[] encryptedCertData = dataObject.getData();
				
				// Now generate a key license for the AES cert so we can retrieve it later
				// This license is bound to the ID of the secret cert.
				//
				byte[] aesCertData = JsonUtil.toJson(aesCert);
			
				LicenseCommand licCommand = new LicenseCommand();
				// The license is bound to the secret cert's id, starts now, grants full access
				// rights, and carries the symmetric certificate's JSON as its payload.
				licCommand.prepareToLock(
						License.LicenseType.KEY,
						rawCert.getId(),
						null,
						null,
						null,
						new Date(),
						null,
						AccessRights.full(),
						aesCertData
						);

				// Now generate a key license for each local company key
				//
				for (CompanyCertificateInfo kr : localKeys)
				{
					licCommand.setCertificate(kr.getCertificate());
					License lic = (License) CryptoEngine.getInstance().doCrypto(licCommand);
					rawCert.getLicenses().add(lic);
				}

				// Swap in the key license
				//
				cert = new Certificate();
				cert.setData(encryptedCertData);
				cert.setLicenses(rawCert.getLicenses());
				cert.setId(rawCert.getId());
				cert.setCreationDate(rawCert.getCreationDate());
				cert.setExpiryDate(rawCert.getExpiryDate());
				cert.setCertType(rawCert.getCertType());
				cert.setUserId(rawCert.getUserId());
				cert.setPassphrase(rawCert.getPassphrase());
			}
			catch (Exception e)
			{
				logger.error("Unable to encrypt certificate.", e);
				status = 1013;
				cert = null;
			}
		}

		return cert;
	}

	/**
	 * Uploads the backup and public certificates for epid. A service error keeps the service's
	 * status. On success the result is 0 only when the returned certificate status is NEW, and
	 * 4032 otherwise. Both certificates null gives 100002.
	 */
	private int uploadCertificate(String epid, Certificate userCert, Certificate publicCert)
	{
		if (userCert == null && publicCert == null)
		{
			logger.error("Input certs cannot be null.");
			status = 100002;
			return status;
		}

		logger.debug("Uploading certificate.");
		CertificateServiceProxy csc = pm.getCertificateServiceProxy();
		String certStatus = csc.upload(epid, userCert, publicCert);
		
		status = csc.getLastStatus();
	
		if (status != 0)
		{
			logger.warn("Certificate upload failed with status = {}", StatusCode.toString(status));
		}
		else
		{
			logger.info("New certificate created with cert status: {}", certStatus);

			// If cert status is not NEW, something is off
			status = "NEW".equals(certStatus) ? 0 : 4032;
		}

		return status;
	}

	/**
	 * Creates a certificate in this order: web login, local secret cert generation, optional
	 * backup protection, upload, then an endpoint login with the final cert id. Under KRYPTOS the
	 * backup is always the protected cert. In other modes the raw cert is uploaded as the backup
	 * only when storeCertWithBelvivik is true.
	 */
	private int createCertificate(boolean storeCertWithBelvivik)
	{
		logger.debug("Start creating certificate.");

		status = doWebLogin();
		if (status != 0)
		{
			logger.warn("Web login failed with status {}", StatusCode.toString(status));
			return status;
		}

		// Generate new secret certificate.
		//
		String epid = getLocalEpId();
		logger.warn("Creating certificate for epid={}.", epid);

		Certificate clientCert = generateLocalCert(epid, pm.getCredential());
		if (clientCert == null)
		{
			return status;
		}

		// Encrypt and protect the certificate for backup and recovery
		//
		Certificate backupCert = null;

		if (ServiceProxyManager.getProxyMode() == ServiceProxyManager.ProxyMode.KRYPTOS)
		{
			backupCert = protectCertificate(clientCert);
			if (backupCert == null)
			{
				// Protection normally sets a nonzero status; falling back to 100007 means a failed
				// protection never returns 0.
				if (status == 0)
				{
					status = 100007;
				}
				logger.info("Certificate protection failed. Status = {}", StatusCode.toString(status));
				return status;
			}
		}
		else
		{
			if (storeCertWithBelvivik)
			{
				backupCert = clientCert;
			}
		}

		// Upload certificate
		//
		Certificate pubcert = clientCert.getPublicCert();
		// When no backup is uploaded, the passphrase is sent with the public cert instead.
		if (backupCert == null)
		{
			pubcert.setPassphrase(clientCert.getPassphrase());
		}

		status = uploadCertificate(epid, backupCert, pubcert);

		// If the public cert came back with a different id, store the local cert under that id.
		//
		if (pubcert != null && !pubcert.getId().equals(clientCert.getId()))
		{
			clientCert.setId(pubcert.getId());
			UserCredential credential = pm.getCredential();
			SettingsManager.saveCertificate(context, credential.getUserName(), epid, clientCert);
		}

		// At this point I have new certificate id, and local certificate stored if possible
		pm.getCredential().certId = clientCert.getId();
		pm.getCredential().passphrase = clientCert.getPassphrase();
		pm.getCredential().setUserCertificate(clientCert);

		if (status != 0)
		{
			return status;
		}

		status = doEndpointLogin();
		return status;
	}

	/**
	 * Registers this device as an ANDROID endpoint after a web login, keyed by getLocalEpKey, then
	 * stores the new endpoint id and logs in as that endpoint. The manufacturer and model
	 * description is cut to 256 characters and the user name asset tag to 64.
	 */
	private int registerEndpoint()
	{
		// login(true) passes a null MFA code, which discards any code already set; unlike
		// doWebLogin, it leaves the credential's endpoint id and key unchanged.
		status = login(true);
		if (status != 0)
		{
			logger.warn("Web login failed. Status={}", StatusCode.toString(status));
			return status;
		}

		String ekey = getLocalEpKey();
		UserCredential credential = pm.getCredential();
		EndpointClient epc = new EndpointClient(pm);

		String desc = Build.MANUFACTURER + " / " + Build.MODEL;
		if (desc.length() > 256) desc = desc.substring(0, 256);

		String assetTag = credential.getUserName();
		if (assetTag.length() > 64) assetTag = assetTag.substring(0, 64);

		EndpointInfo epInfo = new EndpointInfo();
		epInfo.setAssetTag(assetTag);
		epInfo.setDescription(desc);
		epInfo.setEndpointKey(ekey);
		epInfo.setEndpointType("ANDROID");

		status = epc.create(epInfo);
		if (status != 0)
		{
			logger.warn("New endpoint registration failed. status={}({})", status, StatusCode.toString(status));
			return status;
		}

		logger.info("New endpoint registered. Id={}, status={}", epInfo.getId(), epInfo.getStatus());
		// Must be saved before doEndpointLogin, which reads the id back from settings through
		// getLocalEpId.
		SettingsManager.setEndpointId(context, epInfo.getId());

		status = doEndpointLogin();
		return status;
	}

	private int doWebLogin()
	{
		// Endpoint id "0" with an empty key logs in without binding the credential to an endpoint.
		pm.setWebLoginMode(true);
		pm.getCredential().setEndpointId("0");
		pm.getCredential().setEndpointKey("");

		status = commonLogin();
		return status;
	}

	private int doEndpointLogin()
	{
		String epid = getLocalEpId();
		// An empty or "0" id returns 100002 without setting the field; under CLOAK the id is
		// always "1", so this check never fails there.
		if (TextUtils.isEmpty(epid) || epid.equals("0"))
		{
			logger.warn("Unable to determine local endpoint ID.");
			return 100002;
		}

		pm.setWebLoginMode(false);
		// The key is reloaded only when the id changes, so a key already on the credential for the
		// same id is kept.
		if (!epid.equals(pm.getCredential().getEndpointId()))
		{
			pm.getCredential().setEndpointId(epid);
			pm.getCredential().setEndpointKey(getLocalEpKey());
		}

		status = commonLogin();
		return status;
	}

	/**
	 * Logs in as a KRYPTOS endpoint. It registers the device when no endpoint id is stored, or
	 * when the stored id is rejected with 7001. It creates a certificate when login returns 7009.
	 * It then requires a stored certificate whose id matches the credential's certId,
	 * case-insensitively, and otherwise returns 100013.
	 */
	public int loginKryptos()
	{
		String epid = getLocalEpId();
		if (TextUtils.isEmpty(epid) || epid.equals("0"))
		{
			// Endpoint not registered
			//
			status = registerEndpoint();
		}
		else
		{
			// Try this epid. It doesn't matter if it was not automatically
			// detected locally or loaded from setting manually.
			// If it works, then it's the one.
			//
			status = doEndpointLogin();
			if (status == 7001)
			{
				// Bad epid. Clear it and request registration
				//
				setLocalEpId("");
				status = registerEndpoint();
			}
		}

		if (status == 7009)
		{
			logger.debug("Create certificate flow");
			// Under KRYPTOS the flag has no effect, since the protected cert is always the backup.
			status = createCertificate(true);
		}

		if (status != 0)
		{
			logger.warn("Login failed. Status={}", StatusCode.toString(status));
			return status;
		}

		Certificate userCert = getCertificate();
		if (userCert == null || !pm.getCredential().getCertId().equalsIgnoreCase(userCert.getId()))
		{
			status = 100013;
		}
		else
		{
			logger.info("Login completed successfully");
			status = 0;
		}

		return status;
	}

	private Certificate getCertificate()
	{
		// Try to load the cert from local db
		Certificate userCert = SettingsManager.getCertificate(
			context,
			pm.getCredential().getUserName(),
			pm.getCredential().getCertId());

		// If the cert can be loaded, it's set in the credential.
		// Otherwise the caller will choose another method to retrieve when null is returned.
		if (userCert != null)
		{
			pm.getCredential().setUserCertificate(userCert);
		}
		else
		{
			logger.warn("No cert found from local database.");
		}

		return userCert;
	}

	/**
	 * For cloak, log in and load the local certificate, recovering it from the server if needed.
	 */
	public int loginCloak()
	{
		// doEndpointLogin uses the fixed CLOAK endpoint id "1".
		status = doEndpointLogin();
		if (status != 0)
		{
			return status;
		}

		// Try to get the local cert
		Certificate localCert = getCertificate();
		logger.debug("Has local cert: {}", localCert != null);
		
		// Recovery runs when no local cert exists or when its id differs from the certId set
		// during login.
		if (localCert == null ||
			!pm.getCredential().getCertId().equals(localCert.getId()))
		{
			logger.warn("Local certificate not present or ID doesn't match the server record.");

			if (!recoverCloakKey())
			{
				logger.warn("Failed to recover cloak key.");
				status = 100013;
				return status;
			}
		}

		status = 0;
		return status;
	}

	/**
	 * Requests the user's certificate from the server with publicKeyOnly false, saves it locally
	 * under the CLOAK endpoint id, and sets it on the credential. Returns false for a null result,
	 * a null status or a nonzero status, without changing the status field.
	 */
	private boolean recoverCloakKey()
	{
		boolean success = true;

		// Certificate not found locally. Try to download from server.
		//
		UserCredential cred = pm.getCredential();
		GetCloakCertificateRequest req = new GetCloakCertificateRequest();
		req.setUser(cred.getUserId());
		req.setPublicKeyOnly(false);

		CertificateServiceProxy csc = pm.getCertificateServiceProxy();
		GetCloakCertificateResult res = csc.getCloakCertificate(req);
		if (res == null || res.getStatus() == null || res.getStatus() != 0)
		{
			success = false;
			logger.warn("Cloak key recovery failed: {}", res == null ? "NULL result" : res.getStatusMessage());
		}
		else
		{
			logger.info("Certificate recovery successful.");
			SettingsManager.saveCertificate(context, cred.getUserName(), getLocalEpId(), res.getCertificate());
			cred.setUserCertificate(res.getCertificate());
		}

		return success;
	}

	/**
	 * Runs createCertificate, then loads the saved cert by the credential's certId and sets it on
	 * the credential; returns 100013 if the cert is not found.
	 */
	public int createCloakCertificate(boolean storeCertWithBelvivik)
	{
		status = createCertificate(storeCertWithBelvivik);
		if (status != 0)
		{
			logger.warn("Create cloak cert failed: {}", StatusCode.toString(status));
			return status;
		}

		UserCredential cred = pm.getCredential();
		Certificate userCert = SettingsManager.getCertificate(context, cred.getCertId());
		if (userCert != null)
		{
			cred.setUserCertificate(userCert);
			status = 0;
		}
		else
		{
			logger.warn("User cert not found: {}", cred.getCertId());
			status = 100013;
		}

		return status;
	}

	/**
	 * Synchronized on the class like getInstance, so a logout cannot interleave with instance
	 * creation; after the proxy manager is torn down and instance is set to null, the next
	 * getInstance builds a fresh one.
	 */
	public synchronized static void logout(Context context)
	{
		// Clear passwords
		SettingsManager.clearPasswords(context);

		ServiceProxyManager.getInstance(context).logout();
		ServiceProxyManager.teardown();
		instance = null;
	}

	public int changePassword(String newPwd)
	{
		if (TextUtils.isEmpty(newPwd))
		{
			logger.warn("New password cannot be null/empty.");
			status = 100002;
			return status;
		}
		
		status = doWebLogin();
		// 100027 is accepted because commonLogin returns it for users whose status is RESET_PASS,
		// the case this method exists to handle.
		if (status != 0 && status != 100027)
		{
			logger.warn("Login failed with status {}", StatusCode.toString(status));
			return status;
		}
		
		UserInfo newUserInfo = new UserInfo();
		newUserInfo.setPassword(newPwd);
		String userId = pm.getCredential().getUserId();
		
		UserClient c = new UserClient(pm);
		status = c.update(userId, newUserInfo, null, null);

		if (status != 0)
		{
			logger.warn("Failed to change password. Status={}", StatusCode.toString(status));
		}
		else
		{
			logger.info("User password changed successfully.");

			// Set new password and status to credential and save profile
			pm.setCredential(pm.getCredential().getUserName(), newPwd);
			pm.setUserStatus("ACTIVE");
			updateUserProfile();
		}

		return status;
	}

	/**
	 * Create/update the user profile with username, password and full name.
	 */
	private void updateUserProfile()
	{
		if (context == null)
		{
			logger.warn("Cannot update user profile: No context.");
			return;
		}
		else if (pm.getCredential() == null)
		{
			return;
		}

		String username = pm.getCredential().getUserName();
		String password = pm.getCredential().getPassword();

		UserProfile userProfile = SettingsManager.getActiveUserProfile(context);
		if (userProfile == null || !StringUtil.equal(userProfile.getUsername(), username, true))
		{
			userProfile = new UserProfile();
			userProfile.setUsername(username);
		}

		userProfile.setPassword(password);
		userProfile.setAutomatic(true);
		userProfile.setRemember(true);

		String fullName = pm.getCredential().getFullName();
		if (!TextUtils.isEmpty(fullName))
		{
			userProfile.setDisplayName(fullName);
		}

		if (!SettingsManager.saveUserProfile(context, userProfile))
		{
			logger.warn("Failed to save user profile.");
		}
	}

	/**
	 * CLOAK always uses the fixed id "1"; other modes read the stored endpoint id, which callers
	 * check for empty or "0".
	 */
	private String getLocalEpId()
	{
		String epid;

		switch (ServiceProxyManager.getProxyMode())
		{
			case CLOAK:
				epid = "1";
				break;
			default:
				epid = SettingsManager.getEndpointId(context);
				logger.debug("Has epid from settings manager: {}", epid);
				break;
		}

		return epid;
	}

	/**
	 * Only KRYPTOS stores endpoint ids; in other modes this call does nothing.
	 */
	private void setLocalEpId(String epid)
	{
		if (ServiceProxyManager.getProxyMode() == ServiceProxyManager.ProxyMode.KRYPTOS)
		{
			SettingsManager.setEndpointId(context, epid);
		}
	}

	/**
	 * KRYPTOS keys endpoints by the device's machine id; other modes use an empty key.
	 */
	private String getLocalEpKey()
	{
		if (ServiceProxyManager.getProxyMode() == ServiceProxyManager.ProxyMode.KRYPTOS)
		{
			return PhoneUtils.getMachineId(context);
		}

		return "";
	}
}
