/*
 * Holds the terms of a license for one protected resource (type, validity window, creation date,
 * recipient and creator ids and usernames, signature and access rights) as a DataObject that
 * Jackson serializes. getAuthData folds these terms and the inherited data bytes into one byte
 * array, while isSigned only reports whether a signature has been attached. isValid checks the
 * validity window against the current clock. Access rights travel through JSON as the int from
 * getRights and setRights, because Jackson ignores the AccessRights accessors.
 */
package com.belvivik.security;

import com.belvivik.data.DataObject;
import com.belvivik.enumeration.DataObjectType;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class License extends DataObject
{
	public enum LicenseType
	{ 
		UNKNOWN,
		KEY,
		DOCUMENT,	
		NESTED
	};
	
	/** type of the cltLicense */
	protected LicenseType licType = LicenseType.DOCUMENT;
	
	/** the expiration date of the cltLicense or null if no end date is required */
	protected Date	expiry = null;

	/** valid after the given date */
	protected  Date	validFrom = null;

	/** Creation date of the cltLicense */
	protected Date creation = null;

	/** the intended recipient of the cltLicense */
	protected String recipient = null;

	/** the creator of the cltLicense */
	protected String creator = null;
	
	/** the signature of the cltLicense */
	protected byte[] signature	= null;

	/** the unique id of the protected resource, e.g. the document id */
	protected String resourceId = null;

  /** a human-readable name of the resource (e.g. a filename) */
  protected String resourceName = null;

  /** username of the recipient */
	protected String recipientUsername = null;
  /** username of the creator */
	protected String creatorUsername = null;

	/**
	 * Starts as AccessRights.none(), so a new license grants no rights until setAccessRights or
	 * setRights changes it.
	 */
	private AccessRights accessRights = AccessRights.none();
	
	/**
	 * Both constructors stamp creation with the current time; this one keeps the DOCUMENT type
	 * from the field default.
	 */
	public License()
	{
		super(DataObjectType.LICENSE, null);
		creation = new Date();
		expiry = null;
	}
	
	public License(LicenseType type)
	{
		super(DataObjectType.LICENSE, null);
		creation = new Date();
		expiry = null;
		licType = type;
	}
	
  /**
   * Builds the bytes that stand for this license's terms: the inherited type name, the license
   * type name, then each non-null field in a fixed order with dates as epoch milliseconds, all
   * encoded as UTF-8. Null fields are left out and no separators are added. For example, licType
   * KEY, resourceId "r1" and expiry at 1000 ms give the type name followed by "KEYr1", "1000" and
   * then the creation milliseconds. Returns null if the encoding step throws.
   */
  @JsonIgnore
	public byte[] getAuthData()
	{
		StringBuilder s = new StringBuilder();
		s.append(type.name());
		s.append(licType.name());
		if (resourceId != null) s.append(resourceId);
		if (resourceName != null) s.append(resourceName);
		if (validFrom != null) s.append(validFrom.getTime());
		if (expiry != null) s.append(expiry.getTime());
		if (creation != null) s.append(creation.getTime());
		if (recipient != null) s.append(recipient);
		if (creator != null) s.append(creator);
		if (recipientUsername != null) s.append(recipientUsername);
    if (creatorUsername != null) s.append(creatorUsername);
		byte bs[] = null;
		byte d[] = null;
		try
		{
			d = s.toString().getBytes("utf8");
		}
		catch (Exception e)
		{
			return bs;
		}
		// With null or empty data the text bytes are returned alone; otherwise a new array holds
		// the text first and the data after it.
		if (data != null && data.length > 0)
		{
			bs = new byte[d.length + data.length];
			System.arraycopy(d, 0, bs, 0, d.length);
			System.arraycopy(data, 0, bs, d.length, data.length);
		}
		else
		{
			bs = d;
		}
		return bs;
	}

	public LicenseType getLicenseType()
	{
		return licType;
	}
	
	public void setLicenseType(LicenseType licType)
	{
		this.licType = licType;
	}

	public void setCreator(String creator)
	{
		this.creator = creator;
	}

	public String getCreator()
	{
		return creator;
	}

	/**
	 * Returns the expiration date of the cltLicense.
	 */
	public Date getExpiry()
	{
		return expiry;
	}

	/**
	 * Sets the expiration date of the cltLicense.
	 * 
	 * @param expiry
	 */
	public void setExpiry(Date expiry)
	{
		this.expiry = convertDate(expiry);
	}

	/**
	 * Returns the creation date of the cltLicense.
	 */
	public Date getCreation()
	{
		return creation;
	}

	/**
	 * Sets the date when the cltLicense has been created. Should only be used
	 * prior to signing!
	 * 
	 * @param creation
	 */
	public void setCreation(Date creation)
	{
		this.creation = convertDate(creation);
	}

	/**
	 * Returns the beginning of the validity of the cltLicense or null, if the
	 * validity starts not before the date of creation of the cltLicense.
	 */
	public Date getValidFrom()
	{
		return validFrom;
	}

	/**
	 * Sets the date from which the cltLicense will be valid.
	 * 
	 * @param validFrom
	 */
	public void setValidFrom(Date validFrom)
	{
		this.validFrom = convertDate(validFrom);
	}

	public void setSignature(byte[] sig)
	{
		signature = sig;
	}

	/**
	 * Return the signature of the cltLicense.
	 * 
	 * @return signature
	 */
	public byte[] getSignature()
	{
		return signature;
	}

	/**
	 * Convenience function to determine if the cltLicense is signed
	 * 
	 * @return <code>true</code> if the cltLicense is signed, else <code>false</code>
	 */
	@JsonIgnore
	public boolean isSigned()
	{
		// Only checks that a signature is present: any non-null array, even an empty one, counts
		// as signed, and nothing here verifies it.
		return (signature != null);
	}

	public void setRecipient(String recipient)
	{
		this.recipient = recipient;
	}

	public String getRecipient()
	{
		return recipient;
	}

	/**
	 * Excluded from JSON; the rights reach the serialized form through getRights and setRights
	 * instead.
	 */
	@JsonIgnore 
	public void setAccessRights(AccessRights rights)
	{
		this.accessRights = rights;
	}

	@JsonIgnore 
	public AccessRights getAccessRights()
	{
		return accessRights;
	}
	
	/**
	 * Returns the rights of the cltLicense holder.
	 * 
	 * @return rights: an OR-ed combination of values for indicating rights
	 */
	public int getRights()
	{
		return accessRights.getRights();
	}

	/**
	 * Sets the rights of the cltLicense holder.
	 * 
	 * @param rights: an OR-ed combination of values for indicating rights
	 */
	public void setRights(int rights)
	{
		// Changes the AccessRights instance in place, so an object passed earlier to
		// setAccessRights sees the new value too.
		accessRights.setRights(rights);
	}

	public String getResourceId() {
		return resourceId;
	}

	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceName() {
		return resourceName;
	}

  public void setResourceName(String resourceName) {
    this.resourceName = resourceName;
  }

  public String getRecipientUsername() {
		return recipientUsername;
	}

	public void setRecipientUsername(String username) {
		recipientUsername = username;
	}

  public String getCreatorUsername() {
    return creatorUsername;
  }

  public void setCreatorUsername(String username) {
    creatorUsername = username;
  }


	/**
	 * A null or non-positive date means no bound on that side. For example, validFrom set to now
	 * plus 1000 ms returns false until that moment passes, and an expiry exactly equal to now
	 * still counts as valid because the test is strictly less-than.
	 */
	@JsonIgnore
  public boolean isValid()
	{
		long vf = (validFrom == null) ? 0: validFrom.getTime();
		long ex = (expiry == null) ? 0: expiry.getTime();
		long now = System.currentTimeMillis();
		if (vf > 0 && vf > now) return false;	// cltLicense not yet valid
		if (ex > 0 && ex < now) return false;	// cltLicense no longer valid
		return true;
	}

}
