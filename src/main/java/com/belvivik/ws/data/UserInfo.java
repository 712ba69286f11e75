/*
 * Represents a user account, exchanged as JSON through Jackson and passed between Android
 * components as a Parcel. Account fields live on the object itself. Personal details such as
 * names, language, theme and address live in a UserProfileInfo, reached through forwarding
 * accessors that create the profile on first use. The parcel holds nine strings, the registration
 * time as a long, a presence byte with an optional failed-login count, and then the profile
 * written inline; the constructor and writeToParcel must keep that order. The linked default
 * circle and company objects are left out of both JSON and the parcel.
 */
package com.belvivik.ws.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivik.enumeration.UserStatus;
import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class UserInfo extends EntityInfo implements Parcelable
{
	public static final Parcelable.Creator<UserInfo> CREATOR = new Parcelable.Creator<UserInfo>()
	{
		public UserInfo createFromParcel(Parcel in)
		{
			return new UserInfo(in);
		}

		public UserInfo[] newArray(int size)
		{
			return new UserInfo[size];
		}
	};

	private String userName;
	private String password;
	private String salt;
	private String defaultCircleId;
	private String defaultCircleRole;
	private String status;
    private String companyId;
    private Date registration;
    private Integer failedLogin = null;
	private String reasonForLock;

	private CircleInfo defaultCircle = null;
	private CompanyInfo company = null;
	private UserProfileInfo profile;

	public UserInfo()
	{

	}

	public UserInfo(Parcel in)
	{
		// Indexes match the array built in writeToParcel; slot 0 is the id kept by EntityInfo.
		String[] stringData = new String[9];
		in.readStringArray(stringData);
		this.setId(stringData[0]);
		this.userName = stringData[1];
		this.password = stringData[2];
		this.salt = stringData[3];
		this.defaultCircleId = stringData[4];
		this.defaultCircleRole = stringData[5];
		this.status = stringData[6];
		this.companyId = stringData[7];
		this.reasonForLock = stringData[8];

		// a registration time of 0 stands for no registration date
		long registrationTime = in.readLong();
		this.registration = registrationTime == 0 ? null : new Date(registrationTime);

		// A byte of 1 means a count follows; otherwise failedLogin keeps its null default.
		if (in.readByte() == 1)
		{
			this.failedLogin = in.readInt();
		}
		// This must stay the last read, because writeToParcel always writes a profile, created
		// through getProfile if needed, after the failed-login data.
		this.profile = new UserProfileInfo(in);
	}

	@JsonIgnore
	public CircleInfo getDefaultCircle()
	{
		return defaultCircle;
	}

	@JsonIgnore
	public void setDefaultCircle(CircleInfo defaultCircle)
	{
		this.defaultCircle = defaultCircle;
	}


	@JsonIgnore
	public CompanyInfo getCompany()
	{
		return company;
	}

	@JsonIgnore
	public void setCompany(CompanyInfo company)
	{
		this.company = company;
	}


	/**
	 * Both String accessors carry the JSON name, so Jackson binds status to them and not to the
	 * enum overload below.
	 */
	@JsonProperty("status")
	public String getStatus()
	{
		return status;
	}

	@JsonProperty("status")
	public void setStatus(String status)
	{
		this.status = status;
	}

	@JsonIgnore
	public void setStatus(UserStatus status)
	{
		// Stores the enum as text through StringUtil; hasStatus later compares that stored text
		// with an enum constant's name().
		this.status = StringUtil.getString(status);
	}

	@JsonIgnore
	public boolean hasStatus(UserStatus status)
	{
		// A null argument always gives false; otherwise the stored text must equal name() exactly,
		// so a match is case-sensitive.
		return status != null && status.name().equals(this.status);
	}

	public String getUsername()
	{
		return userName;
	}

	public void setUsername(String userName)
	{
		this.userName = userName;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}

	public String getSalt()
	{
		return salt;
	}

	public void setSalt(String salt)
	{
		this.salt = salt;
	}

	public String getDefaultCircleId()
	{
		return defaultCircleId;
	}

	public void setDefaultCircleId(String defaultCircleId)
	{
		this.defaultCircleId = defaultCircleId;
	}

	public String getDefaultCircleRole()
	{
		return defaultCircleRole;
	}

	public void setDefaultCircleRole(String defaultCircleRole)
	{
		this.defaultCircleRole = defaultCircleRole;
	}

	public Date getRegistration()
	{
		return registration;
	}

	public void setRegistration(Date registration)
	{
		this.registration = registration;
	}

    public Integer getFailedLogin()
    {
        return failedLogin;
    }

    public void setFailedLogin(Integer faileedLogin)
    {
        this.failedLogin = faileedLogin;
    }

	public String getReasonForLock()
	{
		return reasonForLock;
	}

	public void setReasonForLock(String reasonForLock)
	{
		this.reasonForLock = reasonForLock;
	}

	public void setProfile(UserProfileInfo profile)
	{
		this.profile = profile;
	}

	public UserProfileInfo getProfile()
	{
		// Because the profile is created lazily, the forwarding accessors and writeToParcel never
		// see null; even a plain read on a new user leaves an empty profile behind.
		if (profile == null)
		{
			profile = new UserProfileInfo();
		}
		return profile;
	}

	/**
	 * The profile-backed accessors are hidden from top-level JSON, so these values appear there
	 * only inside the serialized profile object.
	 */
	@JsonIgnore
	public String getFirstName()
	{
		return getProfile().firstName;
	}

	@JsonIgnore
	public void setFirstName(String firstName)
	{
		getProfile().firstName = firstName;
	}

	@JsonIgnore
	public String getLastName()
	{
		return getProfile().lastName;
	}

	@JsonIgnore
	public void setLastName(String lastName)
	{
		getProfile().lastName = lastName;
	}

	@JsonIgnore
	public String getLanguage()
    {
		return getProfile().language;
	}

	@JsonIgnore
	public void setLanguage(String language)
    {
		getProfile().language = language;
	}

	@JsonIgnore
	public String getTheme()
    {
		return getProfile().theme;
	}

	@JsonIgnore
	public void setTheme(String theme)
    {
		getProfile().theme = theme;
	}


	@JsonIgnore
	public String getPhoneNumber()
	{
		return getProfile().phoneNumber;
	}

	@JsonIgnore
	public void setPhoneNumber(String phoneNumber)
	{
		getProfile().phoneNumber = phoneNumber;
	}


    public String getCompanyId()
    {
        return companyId;
    }

    public void setCompanyId(String companyId)
    {
        this.companyId = companyId;
    }

	@JsonIgnore
	public String getStreetAddress()
    {
		return getProfile().streetAddress;
	}

	@JsonIgnore
	public void setStreetAddress(String streetAddress)
	{
		getProfile().streetAddress =  streetAddress;
	}


	@JsonIgnore
	public String getCity()
	{
		return getProfile().city;
	}

	@JsonIgnore
	public void setCity(String city)
	{
		getProfile().city =  city;
	}


	@JsonIgnore
	public String getPostalCode()
	{
		return getProfile().postalCode;
	}

	@JsonIgnore
	public void setPostalCode(String postalCode)
	{
		getProfile().postalCode =  postalCode;
	}


	@JsonIgnore
	public String getCountry()
	{
		return getProfile().country;
	}

	@JsonIgnore
	public void setCountry(String country)
	{
		getProfile().country =  country;
	}


	@JsonIgnore
	public String getDescription()
	{
		return getProfile().description;
	}

	@JsonIgnore
	public void setDescription(String description)
	{
		getProfile().description =  description;
	}


	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		String[] stringData =
		{
				getId(),
				userName,
				password,
				salt,
				defaultCircleId,
				defaultCircleRole,
				status,
				companyId,
				reasonForLock
		};

		dest.writeStringArray(stringData);

		// A null registration is written as 0, which the constructor turns back into null.
		dest.writeLong(registration == null ? 0 : registration.getTime());

		// The flag lets a null Integer survive the round trip; the constructor reads this byte
		// before deciding whether an int follows.
		byte isNull = (byte) (failedLogin == null ? 0 : 1);
		dest.writeByte(isNull);
		if (failedLogin != null)
		{
			dest.writeInt(failedLogin);
		}
		// written inline so that the parcel constructor can read it back directly
		getProfile().writeToParcel(dest, flags);
	}


}
