/*
 * Describes a folder as a resource of type FOLDER whose resource id is the entity id, for Jackson
 * mapping and for passing between Android components as a Parcelable. The owner is held twice: as
 * ownerId and as an optional ownerInfo, whose username getOwner returns whenever ownerInfo is set.
 * Parcelling writes six strings and then two dates as longs, and the CREATOR rebuilds the folder
 * through the setters in the same order.
 */
package com.belvivik.ws.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class FolderInfo extends EntityInfo implements Parcelable, ResourceInfo {
	protected String name;
	protected String path;
	protected String ownerId;
	protected Date creation;
	protected Date lastModified;
	protected UserInfo ownerInfo;
	
	public FolderInfo(){ }
	
	/**
	 * Copies id, owner id, parent, dates and name but not path or ownerInfo, so the copy's
	 * getOwner returns ownerId.
	 */
	public FolderInfo clone(){
		FolderInfo f = new FolderInfo();
		f.setId( this.id );
		f.setOwnerId( this.ownerId );
		f.setParent( this.parent );
		f.setCreation( this.creation );
		f.setLastModified( this.lastModified );
		f.setName( this.name );
		return f;
	}
	
	@Override
	@JsonIgnore
	public String getResourceType() { return "FOLDER"; }
	
	@Override
	@JsonIgnore
	public String getResourceId() { return this.id; }
	
	@Override
	public String getOwnerId() { return ownerId; }
	public void setOwnerId(String id) { this.ownerId = id; }
	
	public String getParentId() { return this.parent; }
	public void setParentId(String id) { this.parent = id; }
	
	public Date getCreation() {
		return this.creation;
	}
	public void setCreation(Date creation) {
		this.creation = creation;
	}
	
	public Date getLastModified() {
		return this.lastModified;
	}
	public void setLastModified(Date lastModified) {
		this.lastModified = lastModified;
	}
		
	@Override
	public String getName()
	{
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String getPath() {
		return this.path;
	}

	public void setPath(String path) {
		this.path = path;
	}
	
	@JsonIgnore
	public UserInfo getOwnerInfo() { return ownerInfo; }
	@JsonIgnore
	public void setOwnerInfo(UserInfo ownerInfo) { this.ownerInfo = ownerInfo; }
	
	@Override
	public String getOwner() {
		return (ownerInfo == null) ? this.ownerId : ownerInfo.getUsername();
	}
	
	/**
	 * Creates ownerInfo on first use. Otherwise it changes the existing UserInfo in place, and
	 * anyone else holding that object sees the change.
	 */
	public void setOwner( String owner ) {
		if( ownerInfo == null )
			ownerInfo = new UserInfo();
		ownerInfo.setUsername(owner);
	}

	
	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] {
			this.getId(), 
			this.getParent(), 
			this.path, 
			this.ownerId,
			this.name, 
			this.getOwner()
		});
		
		// A null date is written as 0, and the reader always builds a Date from the value. So a
		// null creation comes back as the epoch, not as null.
		dest.writeLong( (this.creation == null ) ? 0 : this.creation.getTime() );
		dest.writeLong( (this.lastModified == null ) ? 0 : this.lastModified.getTime() );
	}

	public static final Parcelable.Creator<FolderInfo> CREATOR = new Parcelable.Creator<FolderInfo>() {
		@Override
		public FolderInfo createFromParcel(Parcel source) {
			String[] sdata = new String[6];
			source.readStringArray(sdata);
			FolderInfo fi = new FolderInfo();
			fi.setId( sdata[0] );
			fi.setParent( sdata[1] );
			fi.setPath( sdata[2] );
			fi.setOwnerId( sdata[3] );
			fi.setName(sdata[4]);
			// setOwner always creates ownerInfo here, so after unparcelling getOwner returns this
			// string. When the source had no ownerInfo, this string was its ownerId.
			fi.setOwner( sdata[5] );
			
			fi.setCreation( new Date( source.readLong() ) );
			fi.setLastModified( new Date( source.readLong() ) );
			
			return fi;
		}

		@Override
		public FolderInfo[] newArray(int size) {
			return new FolderInfo[size];
		}
	};
	
}
