package com.belvivik.ws.client;

import com.belvivik.config.CmpServiceConfig;
import com.belvivik.data.CBundle;
import com.belvivik.security.Certificate;
import com.belvivik.security.DHKeyInfo;
import com.belvivik.util.CollectionUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.cmp.params.CmpAuthRequest;
import com.belvivik.ws.data.CompanyCertificateInfo;
import com.belvivik.ws.data.CompanySubscriptionInfo;
import com.belvivik.ws.data.SyncConfigInfo;
import com.belvivik.ws.data.UserProfileInfo;
import com.belvivik.ws.data.UserSubscriptionInfo;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Collection;
import java.util.List;

/**
 * User Credential used in client.
 */
public class UserCredential extends CBundle implements Cloneable
{
    public static final String USER_DETAIL_DEPARTMENT = "DEPARTMENT";
    /**
     * Keeps user detail entries apart from other keys in the same bundle; the item "DEPARTMENT" is
     * stored under the key "_user_detail:DEPARTMENT".
     */
    private static final String USER_DETAIL_PREFIX = "_user_detail:";
    /**
     * Service for user.
     */
    public enum ServiceName
    {
        UNKNOWN,
        CG_STD,
        CG_BOX, CG_ADDON_DLP, CS_FILESERVER,

        CG_KRYPTOS, CLOAK,
    }

    /** The user name. */
    public String userName;

    /** The password. */
    public String password;

    /** The endpoint id. */
    public String endpointId;

    /** The endpoint key. */
    public String endpointKey;

    /** User Certificate . */
    private Certificate userCertificate;

    /** The certificate id. */
    public String certId;
    
    public String companyId;

    /** The passphrase. */
    public String passphrase;

    /** The session id. */
    public String sessionId;

    /** The session key. */
    public String sessionKey;

    /** The salt. */
    public String salt;

    /** The timestamp. */
    public long timestamp;

    /** The user id. */
    public String userId;

    /** The circle id. */
    public String circleId;

    /** The role. */
    public String role;
    
    /** The user profile info. */
    public UserProfileInfo userProfileInfo;
    
    /** The user status. */
    public String userStatus;

    /** List of application names(service names) which user has subscribed for. */
    public List<String> services;

    /** The company certificate info. */
    public List<CompanyCertificateInfo> companyCertificateInfo;

    /** List of sync configurations from server. */
    public List<SyncConfigInfo> syncConfig;

    /** Default auth mode of the user. */
    private String authMode = "default";

    /** OAuth Token if logging in via OAuth mechanism. */
    private String oAuthToken = null;

    /** Token provider like Gmail, etc. */
    private String provider = null;

    /** Client Id in case of OAuth. */
    private String clientId;

    /** User Key in case of OAuth. */
    private String clientKey;

    private CmpServiceConfig cmpParams;
    private CmpAuthRequest cmpCredential;
    private DHKeyInfo dhKey;
    private Certificate cmpKey;
    private byte[] cmpToken;
    /**
     * Three states: null until set, then true or false. Neither clear nor clearSession resets it.
     */
    private Boolean mfaPending = null;

    /**
     * Company Subscription info for given company.
     */
    public List<CompanySubscriptionInfo> companySubscriptions = null;
    
    /**
     * User Subscription info for given user.
     */
    public List<UserSubscriptionInfo> userSubscriptions = null;

    /**
     * Instantiates a new user credential.
     */
    public UserCredential()
    {
        super();
    }

    /**
     * Instantiates a new user credential.
     *
     * @param uname             the uname
     * @param passw             the passw
     * @param eid               the endpoint id
     * @param key    the endpoint key
     */
    public UserCredential(String uname, String passw, String eid, String key)
    {
        super();
        this.userName = uname;
        this.password = passw;
        this.endpointId = eid;
        this.endpointKey = key;
    }

    /**
     * Copies field references, not contents. The CMP fields, OAuth fields, auth mode, MFA flag and
     * subscription lists keep whatever this object already held.
     */
    public void copyFrom(UserCredential cred)
    {
        this.userCertificate = cred.userCertificate;
        this.certId = cred.certId;
        this.circleId = cred.circleId;
        this.companyId = cred.companyId;
        this.endpointId = cred.endpointId;
        this.endpointKey = cred.endpointKey;
        this.passphrase = cred.passphrase;
        this.password = cred.password;
        this.role = cred.role;
        this.salt = cred.salt;
        this.sessionId = cred.sessionId;
        this.sessionKey = cred.sessionKey;
        this.timestamp = cred.timestamp;
        this.userId = cred.userId;
        this.userName = cred.userName;

        // Lists and the profile object are shared with the source, so changes made through either
        // credential show up in both.
        this.services = cred.services;
        this.companyCertificateInfo = cred.companyCertificateInfo;
        this.syncConfig = cred.syncConfig;
        this.userStatus = cred.userStatus;
        this.userProfileInfo = cred.userProfileInfo;

        // Runs last, so whatever the base copyTo writes into this object comes after the field
        // copies above.
        cred.copyTo(this);
    }

    /**
     * Text fields become "" rather than null, and endpointId becomes "0". The CMP fields, auth
     * mode and MFA flag are left alone, so isValid still returns true after clear if cmpCredential
     * was set.
     */
    @Override
    public void clear()
    {
        this.userCertificate = null;
        this.certId = "";
        this.circleId = "";
        this.companyId = "";
        this.endpointId = "0";
        this.endpointKey = "";
        this.passphrase = "";
        this.password = "";
        this.role = "";
        this.salt = "";
        this.sessionId = "";
        this.sessionKey = "";
        this.timestamp = 0L;
        this.userId = "";
        this.userName = "";
        this.services = null;
        this.companyCertificateInfo = null;
        this.syncConfig = null;
        this.userStatus = null;
        this.userProfileInfo = null;

        this.clientId = null;
        this.clientKey = null;
        this.oAuthToken = null;
        this.provider = null;

        super.clear();
    }

    /**
     * Drops session and account data but keeps userName, password, endpointId, endpointKey,
     * timestamp, syncConfig and the OAuth fields, so the same credential can log in again. Cleared
     * fields become null, unlike clear, which uses "".
     */
    public void clearSession()
    {
        this.sessionId = null;
        this.sessionKey = null;
        this.userStatus = null;
        this.salt = null;
        this.certId = null;
        this.passphrase = null;

        this.userCertificate = null;
        this.userProfileInfo = null;
        this.userId = null;
        this.circleId = null;
        this.role = null;
        this.companyId = null;

        this.companyCertificateInfo = null;
        this.services = null;

        // The base clear also empties the bundle, so user detail entries are lost here too.
        super.clear();
    }
    
    /**
     * Gets the user certificate.
     * 
     * @return the user certificate
     */
    public Certificate getUserCertificate()
    {
        return userCertificate;
    }
    
    /**
     * Sets the user certificate.
     * 
     * @param userCertificate
     *            the new user certificate
     */
    public void setUserCertificate(Certificate userCertificate)
    {
        this.userCertificate = userCertificate;
    }

    public Boolean getMfaPending()
    {
        return mfaPending;
    }

    public void setMfaPending(Boolean mfaPending)
    {
        this.mfaPending = mfaPending;
    }

    /*
     * (non-Javadoc)
     * @see java.lang.Object#clone()
     */
    @Override
    public UserCredential clone()
    {
        try
        {
            // call clone in Object.
            return (UserCredential) super.clone();
        }
        catch (CloneNotSupportedException e)
        {
            // Cannot be reached, because this class implements Cloneable.
            throw new AssertionError(); // Can never happen
        }
    }
    
    /**
     * Gets the user name.
     *
     * @return the user name
     */
    public String getUserName()
    {
        return userName;
    }

    /**
     * Sets the user name.
     *
     * @param userName the new user name
     */
    public void setUserName(String userName)
    {
        this.userName = userName;
    }

    /**
     * Gets the password.
     *
     * @return the password
     */
    public String getPassword()
    {
        return password;
    }

    /**
     * Sets the password.
     *
     * @param password the new password
     */
    public void setPassword(String password)
    {
        this.password = password;
    }

    /**
     * Gets the endpoint id.
     *
     * @return the endpoint id
     */
    public String getEndpointId()
    {
        return endpointId;
    }

    /**
     * Sets the endpoint id.
     *
     * @param endpointId the new endpoint id
     */
    public void setEndpointId(String endpointId)
    {
        this.endpointId = endpointId;
    }

    /**
     * Gets the endpoint key.
     *
     * @return the endpoint key
     */
    public String getEndpointKey()
    {
        return endpointKey;
    }

    /**
     * Sets the endpoint key.
     *
     * @param endpointKey the new endpoint key
     */
    public void setEndpointKey(String endpointKey)
    {
        this.endpointKey = endpointKey;
    }

    /**
     * Gets the timestamp.
     *
     * @return the timestamp
     */
    public long getTimestamp()
    {
        return timestamp;
    }

    /**
     * Sets the timestamp.
     *
     * @param timestamp the new timestamp
     */
    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Gets the session id.
     *
     * @return the session id
     */
    public String getSessionId()
    {
        return sessionId;
    }

    /**
     * Sets the session id.
     *
     * @param sessionId the new session id
     */
    public void setSessionId(String sessionId)
    {
        this.sessionId = sessionId;
    }

    /**
     * Gets the salt.
     *
     * @return the salt
     */
    public String getSalt()
    {
        return salt;
    }

    /**
     * Sets the salt.
     *
     * @param salt the new salt
     */
    public void setSalt(String salt)
    {
        this.salt = salt;
    }

    /**
     * Gets the certificate id.
     *
     * @return the certificate id
     */
    public String getCertId()
    {
        return certId;
    }

    /**
     * Sets the certificate id.
     *
     * @param certId the new certificate id
     */
    public void setCertId(String certId)
    {
        this.certId = certId;
    }

    /**
     * Gets the passphrase.
     *
     * @return the passphrase
     */
    public String getPassphrase()
    {
        return passphrase;
    }

    /**
     * Sets the passphrase.
     *
     * @param passphrase the new passphrase
     */
    public void setPassphrase(String passphrase)
    {
        this.passphrase = passphrase;
    }

    /**
     * Gets the session key.
     *
     * @return the session key
     */
    public String getSessionKey()
    {
        return sessionKey;
    }

    /**
     * Sets the session key.
     *
     * @param sessionKey the new session key
     */
    public void setSessionKey(String sessionKey)
    {
        this.sessionKey = sessionKey;
    }

    /**
     * Gets the user id.
     *
     * @return the user id
     */
    public String getUserId()
    {
        return userId;
    }

    /**
     * Sets the user id.
     *
     * @param userId the new user id
     */
    public void setUserId(String userId)
    {
        this.userId = userId;
    }

    /**
     * Gets the circle id.
     *
     * @return the circle id
     */
    public String getCircleId()
    {
        return circleId;
    }

    /**
     * Sets the circle id.
     *
     * @param circleId the new circle id
     */
    public void setCircleId(String circleId)
    {
        this.circleId = circleId;
    }

    /**
     * Gets the role.
     *
     * @return the role
     */
    public String getRole()
    {
        return role;
    }

    /**
     * Sets the role.
     *
     * @param role the new role
     */
    public void setRole(String role)
    {
        this.role = role;
    }

	/**
	 * Gets the company id.
	 *
	 * @return the company id
	 */
	public String getCompanyId() {
		return companyId;
	}

	/**
	 * Sets the company id.
	 *
	 * @param companyId the new company id
	 */
	public void setCompanyId(String companyId) {
		this.companyId = companyId;
	}

	/**
	 * Gets the user profile info.
	 *
	 * @return the user profile info
	 */
	public UserProfileInfo getUserProfileInfo()
	{
	    // Created on first access, so the name getters and setters below never see a null profile.
	    // A read after clear or clearSession leaves an empty profile in place.
	    if(userProfileInfo == null)
	    {
	        userProfileInfo = new UserProfileInfo();
	    }
		return userProfileInfo;
	}

	/**
	 * Sets the user profile info.
	 *
	 * @param userProfileInfo the new user profile info
	 */
	public void setUserProfileInfo(UserProfileInfo userProfileInfo)
	{
		this.userProfileInfo = userProfileInfo;
	}

	/**
	 * Gets the last name.
	 *
	 * @return the last name
	 */
	public String getLastName()
	{
		return getUserProfileInfo().lastName;
	}
	
	/**
	 * Sets the last name.
	 *
	 * @param lastName the new last name
	 */
	public void setLastName(String lastName)
	{
	    getUserProfileInfo().lastName = lastName;
	}
	
	/**
	 * Gets the first name.
	 *
	 * @return the first name
	 */
	public String getFirstName()
	{
		return getUserProfileInfo().firstName;
	}
	
	/**
	 * Sets the first name.
	 *
	 * @param firstName the new first name
	 */
	public void setFirstName(String firstName)
	{
	    getUserProfileInfo().firstName = firstName;
	}
	
	/**
	 * Gets the full name.
	 *
	 * @return the full name
	 */
	public String getFullName()
	{
		return getUserProfileInfo().getFullName();
	}

    /**
     * Gets the user status.
     *
     * @return the user status
     */
    public String getUserStatus()
    {
        return userStatus;
    }

    /**
     * Sets the user status.
     *
     * @param userSatus
     *            the new user status
     */
    public void setUserStatus(String userSatus)
    {
        this.userStatus = userSatus;
    }

	/**
	 * Gets the services.
	 *
	 * @return the services
	 */
	public List<String> getServices()
	{
		return services;
	}

	 /**
 	 * Sets the services.
 	 *
 	 * @param services the new services
 	 */
 	public void setServices(Collection<String> services)
    {
    	// A null argument is ignored and the current list is kept. Use the public field to clear
    	// it.
    	if(services != null)
    	{
    		this.services = CollectionUtil.toList(services);
    	}
    }

	/**
	 * Gets the company certificate info.
	 *
	 * @return the company certificate info
	 */
	public List<CompanyCertificateInfo> getCompanyCertificateInfo()
	{
		return companyCertificateInfo;
	}

	/**
	 * Sets the company certificate info.
	 *
	 * @param companyCertificateInfo the new company certificate info
	 */
	public void setCompanyCertificateInfo(List<CompanyCertificateInfo> companyCertificateInfo)
	{
		this.companyCertificateInfo = companyCertificateInfo;
	}

	/**
	 * Gets the sync config.
	 *
	 * @return the sync config
	 */
	public List<SyncConfigInfo> getSyncConfig()
	{
		return syncConfig;
	}

	/**
	 * Sets the sync config.
	 *
	 * @param syncConfig the new sync config
	 */
	public void setSyncConfig(List<SyncConfigInfo> syncConfig)
	{
		this.syncConfig = syncConfig;
	}

    public CmpServiceConfig getCmpParams()
    {
        return cmpParams;
    }

    public void setCmpParams(CmpServiceConfig cmpParams)
    {
        this.cmpParams = cmpParams;
    }

    public CmpAuthRequest getCmpCredential()
    {
        return cmpCredential;
    }

    /**
     * Credential and token are always replaced together.
     */
    public void setCmpCredential(CmpAuthRequest cmpCredential, byte[] cmpToken)
    {
        this.cmpCredential = cmpCredential;
        this.cmpToken = cmpToken;
    }

    public DHKeyInfo getDhKey()
    {
        return dhKey;
    }

    public void setDhKey(DHKeyInfo dhKey)
    {
        this.dhKey = dhKey;
    }

	public Certificate getCmpKey()
	{
		return cmpKey;
	}

	public void setCmpKey(Certificate cmpKey)
	{
		this.cmpKey = cmpKey;
	}

	public byte[] getCmpToken()
	{
		return cmpToken;
	}

	public void setCmpToken(byte[] cmpToken)
	{
		this.cmpToken = cmpToken;
	}

    /**
     * Checks if is valid.
     *
     * @return true, if is valid
     */
    @JsonIgnore
    public boolean isValid()
    {
        // Any one of three logins counts: a CMP request object, a user name with password and
        // endpoint id, or OAuth token with client id and provider. endpointKey and clientKey are
        // not checked. @JsonIgnore keeps Jackson from writing this out as a "valid" property.
        final boolean cmpCredentialsProvided = cmpCredential != null;
        final boolean cmpCredentialsValid = !StringUtil.isNullOrEmpty(userName)
                                            && !StringUtil.isNullOrEmpty(password)
                                            && !StringUtil.isNullOrEmpty(endpointId);

        // clientKey is not required for the OAuth case.
        final boolean oauthCredentialsProvided = !StringUtil.isNullOrEmpty(oAuthToken) && !StringUtil.isNullOrEmpty(clientId)&& !StringUtil.isNullOrEmpty(provider);

        return cmpCredentialsProvided || cmpCredentialsValid || oauthCredentialsProvided;
    }

    public String getOAuthToken()
    {
        return oAuthToken;
    }

    public void setOAuthToken(String oAuthToken)
    {
        this.oAuthToken = oAuthToken;
    }

    public String getProvider()
    {
        return provider;
    }

    public void setProvider(String provider)
    {
        this.provider = provider;
    }

    public String getClientId()
    {
        return clientId;
    }

    public void setClientId(String clientId)
    {
        this.clientId = clientId;
    }

    public String getClientKey()
    {
        return clientKey;
    }

    public void setClientKey(String clientKey)
    {
        this.clientKey = clientKey;
    }

    /**
     * Retrieve authentication mode, "default" unless set otherwise.
     *
     * @return authentication mode
     */
    public String getAuthMode()
    {
        return authMode;
    }

    /**
     * Set authentication mode to be used; null or empty values are ignored.
     *
     * @param authMode
     */
    public void setAuthMode(String authMode)
    {
        // Because empty input is ignored, authMode is never null and stays "default" until a
        // non-empty value is set.
        if (!StringUtil.isNullOrEmpty(authMode))
        {
            this.authMode = authMode;
        }
    }

    /**
     * Set detail information about user
     * @param item
     * @param value
     */
    public void setUserDetail(String item, Object value){
        // An empty or null item is silently ignored, so nothing is stored.
        if (!StringUtil.isNullOrEmpty(item)){
            String key = USER_DETAIL_PREFIX + item;
            super.set(key, value);
        }
    }

    /**
     * Get detailed information item for user
     * @param item
     * @return
     */
    public String getUserDetail(String item){
        // An empty or null item returns "" without touching the bundle.
        if (StringUtil.isNullOrEmpty(item)){
            return "";
        }
        String key = USER_DETAIL_PREFIX + item;
        return super.getString(key);
    }
    
}
