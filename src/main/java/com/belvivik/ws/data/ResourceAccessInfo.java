/*
 * Carries one access grant linking a resource, given by type and id, to a target, given by type
 * and id, with an integer access value and an optional rights-request id. It travels as JSON
 * through Jackson, which ignores unknown properties and leaves out the attached document, folder,
 * user and circle objects. It also travels as an Android Parcel, where document and folder go
 * along as JSON strings. The ResourceInfo owner, owner id, path and name getters are answered by
 * whichever attached object resourceType selects.
 */
package com.belvivik.ws.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ResourceAccessInfo extends EntityInfo implements Parcelable, ResourceInfo
{
	public static final Parcelable.Creator<ResourceAccessInfo> CREATOR = new Parcelable.Creator<ResourceAccessInfo>()
	{
		public ResourceAccessInfo createFromParcel(Parcel in)
		{
			return new ResourceAccessInfo(in);
		}

		public ResourceAccessInfo[] newArray(int size)
		{
			return new ResourceAccessInfo[size];
		}
	};

	private String resourceType;
	private String resourceId;

    private String targetType;
    private String targetId;

    private Integer access;

    private String rightsRequestId;

    /**
     * Callers attach these objects; JSON never fills them, and getResourceInfo consults only the
     * one that matches resourceType.
     */
    @JsonIgnore
    private DocumentInfo document;
    @JsonIgnore
    private FolderInfo folder;

    @JsonIgnore
    private UserInfo user;
    @JsonIgnore
    private CircleInfo circle;


    @JsonIgnore
    public ResourceInfo getResourceInfo()
    {
        // Example: with resourceType "FOLDER" this returns folder even when document is also set;
        // any other type yields null, and the chosen field may itself still be null.
        return StringUtil.equal(resourceType, "DOCUMENT", true)?
                document :
                StringUtil.equal(resourceType, "FOLDER", true)?
                        folder:
                        null;
    }

    @Override
    @JsonIgnore
    public String getOwner()
    {
        // Owner, owner id, path and name all return null whenever no attached resource is
        // resolved, so callers must handle null even when resourceType is set.
        ResourceInfo ri = getResourceInfo();
        return ri==null?
                null:
                ri.getOwner();
    }
    @Override
    @JsonIgnore
    public String getOwnerId()
    {
        ResourceInfo ri = getResourceInfo();
        return ri==null?
                null:
                ri.getOwnerId();
    }
    @Override
    @JsonIgnore
    public String getPath()
    {
        ResourceInfo ri = getResourceInfo();
        return ri==null?
                null:
                ri.getPath();
    }
    @Override
    @JsonIgnore
    public String getName()
    {
        ResourceInfo ri = getResourceInfo();
        return ri==null?
                null:
                ri.getName();
    }

    @Override
    public String getResourceType()
    {
        return resourceType;
    }

    public void setResourceType(String resourceType)
    {
        this.resourceType = resourceType;
    }

    @Override
    public String getResourceId()
    {
        return resourceId;
    }

    public void setResourceId(String resourceId)
    {
        this.resourceId = resourceId;
    }

    public String getTargetType()
    {
        return targetType;
    }

    public void setTargetType(String targetType)
    {
        this.targetType = targetType;
    }

    public String getTargetId()
    {
        return targetId;
    }

    public void setTargetId(String targetId)
    {
        this.targetId = targetId;
    }

    public Integer getAccess()
    {
        return access;
    }

    public void setAccess(Integer access)
    {
        this.access = access;
    }

    public String getRightsRequestId()
    {
        return rightsRequestId;
    }

    public void setRightsRequestId(String rightsRequestId)
    {
        this.rightsRequestId = rightsRequestId;
    }


    @JsonIgnore
    public DocumentInfo getDocument()
    {
        return document;
    }
    @JsonIgnore
    public void setDocument(DocumentInfo doc)
    {
        this.document = doc;
    }

    @JsonIgnore
    public FolderInfo getFolder()
    {
        return folder;
    }
    @JsonIgnore
    public void setFolder(FolderInfo folder)
    {
        this.folder = folder;
    }

    @JsonIgnore
    public UserInfo getUser()
    {
        return user;
    }
    @JsonIgnore
    public void setUser(UserInfo user)
    {
        this.user = user;
    }

    @JsonIgnore
    public CircleInfo getCircle()
    {
        return circle;
    }
    @JsonIgnore
    public void setCircle(CircleInfo circle)
    {
        this.circle = circle;
    }

    public ResourceAccessInfo()
    {

    }

	/**
	 * The reads must match writeToParcel exactly: seven strings in a fixed order, then access as
	 * a nullable Integer value. A null Parcel leaves every field null.
	 */
	public ResourceAccessInfo(Parcel in)
	{
		if (in!=null)
		{
			ArrayList<String> strings = new ArrayList<>(7);
			in.readStringList(strings);
            resourceType = strings.get(0);
            resourceId = strings.get(1);
            targetType = strings.get(2);
            targetId = strings.get(3);
            rightsRequestId = strings.get(4);
            // Document and folder come back from JSON text through JsonUtil; user and circle are
            // never in the parcel, so they stay null on a rebuilt copy.
            document = JsonUtil.forJsonString(strings.get(5), DocumentInfo.class);
            folder = JsonUtil.forJsonString(strings.get(6), FolderInfo.class);

            // readValue pairs with writeValue, so an access that was null comes back as null
            // rather than zero.
            access = (Integer) in.readValue(Integer.class.getClassLoader());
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
		// The order of the adds below sets the index each read in the constructor uses.
		ArrayList<String> strings = dest.createStringArrayList();
        strings.add(resourceType);
        strings.add(resourceId);
        strings.add(targetType);
        strings.add(targetId);
        strings.add(rightsRequestId);
        // The nested objects are turned into JSON strings so they fit in the same string list; the
        // constructor decodes them at indexes 5 and 6.
        strings.add(JsonUtil.toJsonString(document));
        strings.add(JsonUtil.toJsonString(folder));
        dest.writeStringList(strings);

        // Written after the list because the constructor reads it last.
        dest.writeValue(access);
	}

}
