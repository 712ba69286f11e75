/*
 * Carries the inputs for a LOCK or UNLOCK license operation on top of CryptoCommand. prepareToLock
 * builds a fresh License from the given validity, rights, type and certificate ids, and stores the
 * payload to protect. prepareToUnlock takes an existing License and uses its data as the payload.
 * The creator certificate, resource id and usernames are kept on the command itself; prepareToLock
 * does not copy resourceId into the License.
 */
package com.belvivik.security;

import java.util.Date;

public class LicenseCommand extends CryptoCommand
{
	private Certificate creatorCert = null;
	private License lic = null;
	private String resourceId = null;
	private String recipientUsername = null;
	private String resourceName = null;
  private String creatorUsername = null;
	private boolean allowUnsigned = false;
	
	public LicenseCommand()
	{
		super();
	}
	
	/**
	 * Rejects any action other than LOCK or UNLOCK. The no-argument constructor does no such check
	 * and leaves the prepare methods to set the action.
	 */
	public LicenseCommand(SecurityAction action)
	{
		super(action);
		if (action != SecurityAction.LOCK &&
			action != SecurityAction.UNLOCK)
		{
			throw new IllegalArgumentException("Invalid License command.");
		}
	}

  public void prepareToLock(License.LicenseType licType, String resourceId, Certificate recipientCert, Certificate creatorCert,
			String passphrase, Date validFrom, Date expiry, AccessRights rights, byte[] data) 
	{
		super.setCertificate(recipientCert);
		super.setPassphrase(passphrase);
		super.setData(data);
		super.setAction(SecurityAction.LOCK);
		
		this.creatorCert = creatorCert;
		this.resourceId = resourceId; 
		
		lic = new License();
		lic.setValidFrom(validFrom);
		lic.setExpiry(expiry);
		lic.setAccessRights(rights);
		// Recipient and creator ids are filled in only when the matching certificate is given;
		// otherwise they stay null and getAuthData leaves them out.
		if (recipientCert != null)
		{
			lic.setRecipient(recipientCert.getId());
		}
		if (creatorCert != null)
		{
			lic.setCreator(creatorCert.getId());
		}
		lic.setLicenseType(licType);
	}
	
	public void prepareToUnlock(License lic, 
								 Certificate recipientCert, Certificate creatorCert, 
								 String passphrase)
	{
		super.setCertificate(recipientCert);
		super.setPassphrase(passphrase);
		// The license must be non-null here, because its data becomes the command payload.
		super.setData(lic.getData());
		super.setAction(SecurityAction.UNLOCK);
		
		this.creatorCert = creatorCert;
		this.lic = lic;
	}

	public Certificate getCreatorCert()
	{
		return creatorCert;
	}

	public void setCreatorCert(Certificate creatorCert)
	{
		this.creatorCert = creatorCert;
	}

	public void setLicense(License lic)
	{
		this.lic = lic;
	}

	public License getLicense()
	{
		return lic;
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getRecipientUsername() {
		return recipientUsername;
	}

	public void setRecipientUsername(String recipientUsername) {
		this.recipientUsername = recipientUsername;
	}

  public String getResourceName() {
    return resourceName;
  }

  public void setResourceName(String resourceName) {
    this.resourceName = resourceName;
  }

  public String getCreatorUsername() {
    return creatorUsername;
  }

  public void setCreatorUsername(String creatorUsername) {
    this.creatorUsername = creatorUsername;
  }

  public boolean isAllowUnsigned() {
		return allowUnsigned;
	}

	public void setAllowUnsigned(boolean allowUnsigned) {
		this.allowUnsigned = allowUnsigned;
	}

}
