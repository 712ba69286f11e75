/*
 * Describes one document resource: its owner, folder, path, name, description, item list, and
 * linked owner and folder objects. It reports itself as resource type DOCUMENT with the entity id
 * as resource id. The owner username and folder name are not separate fields; their setters create
 * ownerInfo or folderInfo on demand and store the value inside. For Android parcelling,
 * writeToParcel writes eight strings in a fixed order followed by the item count and list, and
 * CREATOR reads them back in the same order through the setters.
 */
package com.belvivik.ws.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.LinkedList;
import java.util.List;

public class DocumentInfo extends EntityInfo implements Parcelable, ResourceInfo {

	private static final long serialVersionUID = 1L;

	private String ownerId;
	private String description;
	private String folderId;
	private String path;
	private String name;
	private List<DocumentItemInfo> items;
	private UserInfo ownerInfo;
	private FolderInfo folderInfo;

	@JsonIgnore
	@Override
	public String getResourceType() {
		return "DOCUMENT";
	}

	@JsonIgnore
	@Override
	public String getResourceId() {
		return this.id;
	}

	public DocumentInfo() {
		super();
	}
	
	/**
	 * @return the ownerId
	 */
	public String getOwnerId() {
		return ownerId;
	}

	

	/**
	 * @param ownerId the ownerId to set
	 */
	public void setOwnerId(
		String ownerId) {
		this.ownerId = ownerId;
	}

	/**
	 * @return the folderId
	 */
	public String getFolderId() {
		return folderId;
	}

	/**
	 * @param folderId the folderId to set
	 */
	public void setFolderId(
		String folderId) {
		this.folderId = folderId;
		// Keeps the inherited parent equal to folderId; any later setFolderId overwrites a parent
		// set directly.
		this.parent = folderId;
	}

	/**
	 * @return the path
	 */
	public String getPath() {
		return path;
	}

	/**
	 * @param path the path to set
	 */
	public void setPath(
		String path) {
		this.path = path;
	}

	/**
	 * @return the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * @param description the description to set
	 */
	public void setDescription(
		String description) {
		this.description = description;
	}

	/**
	 * @return the name
	 */
	public String getName() {
		return name;
	}

	/**
	 * @param name the name to set
	 */
	public void setName(
		String name) {
		this.name = name;
	}

	/**
	 * @return the owner
	 */
	public String getOwner() {
		// Owner is the username held in ownerInfo, not a field of its own; null when ownerInfo is
		// unset.
		return ownerInfo == null ? null : this.ownerInfo.getUsername();
	}

	/**
	 * @param owner the owner to set
	 */
	public void setOwner(
		String owner) {
		if (this.ownerInfo == null) {
			// Creates a bare UserInfo just to carry the username; if ownerInfo was supplied by
			// setOwnerInfo, that same object is changed instead.
			this.ownerInfo = new UserInfo();
		}
		this.ownerInfo.setUsername(owner);
	}

	/**
	 * @return the items
	 */
	public List<DocumentItemInfo> getItems() {
		return items;
	}

	/**
	 * @param items the items to set
	 */
	public void setItems(
		List<DocumentItemInfo> items) {
		this.items = items;
	}
	
	public void addItem(DocumentItemInfo item) {
		if (this.items == null) {
			// Created lazily, so addItem works after construction or after setItems(null).
			this.items = new LinkedList<DocumentItemInfo>();
		}
		this.items.add(item);
	}

	/**
	 * @return the ownerInfo
	 */
	public UserInfo getOwnerInfo() {
		return ownerInfo;
	}

	/**
	 * @param ownerInfo the ownerInfo to set
	 */
	public void setOwnerInfo(
		UserInfo ownerInfo) {
		this.ownerInfo = ownerInfo;
	}

	/**
	 * @return the folderInfo
	 */
	public FolderInfo getFolderInfo() {
		return folderInfo;
	}

	/**
	 * @param folderInfo the folderInfo to set
	 */
	public void setFolderInfo(
		FolderInfo folderInfo) {
		this.folderInfo = folderInfo;
	}

	@JsonIgnore
	public String getFolderName() {
		return this.folderInfo == null ? null : this.folderInfo.getName();
	}
	
	@JsonIgnore
	public void setFolderName( String folderName ) {
		if ( this.folderInfo == null ) {
			this.folderInfo = new FolderInfo();
		}
		this.folderInfo.setName(folderName);
	}
	
	@JsonIgnore
	public String getFileName() {
		// Derived from path, so the paired setFileName below has nothing to store and discards its
		// argument.
		return StringUtil.basename(this.path);
	}
	
	@JsonIgnore
	public void setFileName( String fileName ) {
	}
	
	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override public int describeContents() { return 0; }

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override public void writeToParcel(Parcel dest, int flags) {
		// Array order is the wire format: createFromParcel reads index 0 as id through index 7 as
		// description, so both sides must change together.
		dest.writeStringArray(new String[]{
			this.getId(), 
			this.getParent(), 
			this.ownerId, 
			this.getOwner(), 
			this.folderId, 
			this.path, 
			this.name, 
			this.description		
		});
		// The count is always written but the list only when non-empty; the reader checks this
		// count before calling readTypedList.
		dest.writeInt( this.items == null ? 0 : this.items.size() );
		if (this.items != null && this.items.size() > 0) {
			dest.writeTypedList(this.items);
		}
	}

	public static final Parcelable.Creator<DocumentInfo> CREATOR = new Parcelable.Creator<DocumentInfo>() {
		@Override public DocumentInfo createFromParcel(Parcel source) {
			// Sized to the eight strings written above.
			String[] data = new String[8];
			source.readStringArray(data);
			DocumentInfo di = new DocumentInfo();
			di.setId(data[0]);
			di.setParent(data[1]);
			di.setOwnerId(data[2]);
			// Restores only the username into a new ownerInfo; other UserInfo fields are not
			// parcelled.
			di.setOwner(data[3]);
			// Because setFolderId also assigns parent, this replaces the value set from data[1];
			// the rebuilt object's parent equals its folderId.
			di.setFolderId(data[4]);
			di.setPath(data[5]);
			di.setName(data[6]);
			di.setDescription(data[7]);
			int itemCount = source.readInt();
			// A zero count leaves items null, so a null list and an empty list both come back as
			// null.
			if (itemCount != 0) {
				List<DocumentItemInfo> items = new LinkedList<DocumentItemInfo>();
				source.readTypedList(items, DocumentItemInfo.CREATOR);
				di.setItems(items);
			}
			return di;
		}
		@Override public DocumentInfo[] newArray(int size) { return new DocumentInfo[size]; }
	};
	
}
