/*
 * Holds a user's personal details as public fields, serialized by Jackson with unknown JSON
 * properties ignored. It is parcelled either on its own or inline inside a UserInfo parcel.
 * getFullName joins the first and last name with a separator, in either order. The parcel carries
 * twelve strings, then an int flag, then the certificate as a JSON string when one is set.
 */
package com.belvivik.ws.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivik.security.Certificate;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class UserProfileInfo extends EntityInfo implements Parcelable
{
	public static final Parcelable.Creator<UserProfileInfo> CREATOR = new Parcelable.Creator<UserProfileInfo>()
	{
		public UserProfileInfo createFromParcel(Parcel in)
		{
			return new UserProfileInfo(in);
		}

		public UserProfileInfo[] newArray(int size)
		{
			return new UserProfileInfo[size];
		}
	};

	public String userId;
	public String firstName;
	public String lastName;
	public String language;
	public String theme;
	public String phoneNumber;
	public String streetAddress;
	public String city;
	public String postalCode;
	public String country;
	public String description;
	public String cloakKeyLocation;
	public Certificate initKey;

    @JsonIgnore
    public String getFullName()
    {
        return getFullName(true, " ");
    }

    /**
     * Example: firstName "Ann", lastName "Lee", firstNameFirst false and separator ", " give "Lee,
     * Ann"; a null or empty separator falls back to one space. If either name is empty, the other
     * is returned alone with no separator, and if both are missing the result is "".
     */
    @JsonIgnore
    public String getFullName(boolean firstNameFirst, String seperator)
    {
        String name;
        if (StringUtil.isNullOrEmpty(firstName))
        {
            name = lastName==null? "" : lastName;
        }
        else if (StringUtil.isNullOrEmpty(lastName))
        {
            name = firstName==null? "" : firstName;
        }
        else
        {
            StringBuilder builder = new StringBuilder();
            if (firstNameFirst)
            {
                builder.append(firstName);
            }
            else
            {
                builder.append(lastName);
            }

            if (!StringUtil.isNullOrEmpty(seperator))
            {
                builder.append(seperator);
            }
            else
            {
                builder.append(" ");
            }

            if (firstNameFirst)
            {
                builder.append(lastName);
            }
            else
            {
                builder.append(firstName);
            }

            name = builder.toString();
        }
        return name;
    }

    public UserProfileInfo()
    {
    }

	public UserProfileInfo(Parcel in)
	{
		// There are twelve slots, in the order writeToParcel fills them; changing one side without
		// the other shifts every later field.
		String[] stringData = new String[12];
		in.readStringArray(stringData);
		this.userId = stringData[0];
		this.firstName = stringData[1];
		this.lastName = stringData[2];
		this.language = stringData[3];
		this.theme = stringData[4];
		this.phoneNumber = stringData[5];
		this.streetAddress = stringData[6];
		this.city = stringData[7];
		this.postalCode = stringData[8];
		this.country = stringData[9];
		this.description = stringData[10];
		this.cloakKeyLocation = stringData[11];

		// A flag of 1 means a JSON string for initKey follows; any other value leaves initKey null
		// and reads nothing more.
		boolean isNotNull = in.readInt() == 1;
		if (isNotNull)
		{
			this.initKey = JsonUtil.forJsonString(in.readString(), Certificate.class);
		}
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
				userId,
				firstName,
				lastName,
				language,
				theme,
				phoneNumber,
				streetAddress,
				city,
				postalCode,
				country,
				description,
				cloakKeyLocation
		};
		dest.writeStringArray(stringData);

		dest.writeInt(initKey == null ? 0 : 1);
		if (initKey != null)
		{
			// The certificate travels as JsonUtil text, so the parcel copy matches only as far as
			// Certificate round-trips through JSON.
			dest.writeString(JsonUtil.toJsonString(initKey));
		}
	}



}
