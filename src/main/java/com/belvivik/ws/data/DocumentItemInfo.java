/*
 * Holds one document version's metadata and can travel in an Android Parcel. writeToParcel and the
 * Parcel constructor must keep the same order: ten strings first, then five presence flags, then
 * the optional values that are present. CREATOR calls the constructor when Android rebuilds the
 * object.
 */
package com.belvivik.ws.data;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * One stored item (version) of a document. type holds a DocumentType name and size is the
 * encrypted size. creator and creatorName are filled on the client from the users of a result.
 */
public class DocumentItemInfo extends EntityInfo implements Parcelable {
	private String documentId;
	private Integer version;
	private String type;
	private String extension;
	private Long size;
	private Date creation;
	private Date lastModified;
	private String creator;
	private String creatorId;
	private String creatorName;
	private String description;
	private String status;
	private Boolean licenseExist;

	public DocumentItemInfo() {
	}

	/**
	 * Reads in exactly the order writeToParcel writes: ten strings, then one presence flag per
	 * optional value, then the values that are present.
	 */
	public DocumentItemInfo(Parcel in) {
		// The array length must match the ten strings written, because the array form of
		// readStringArray fails when the lengths differ.
		String[] sdata = new String[10];
		in.readStringArray(sdata);
		// Index positions follow the write order; id and parent come from EntityInfo.
		this.setId(sdata[0]);
		this.setParent(sdata[1]);
		this.documentId = sdata[2];
		this.type = sdata[3];
		this.extension = sdata[4];
		this.creator = sdata[5];
		this.creatorId = sdata[6];
		this.creatorName = sdata[7];
		this.description = sdata[8];
		this.status = sdata[9];

		boolean[] bdata = new boolean[5];
		in.readBooleanArray(bdata);
		// Each value is read only when its flag is set, in flag order, so skipping an absent value
		// keeps the later reads aligned.
		if (bdata[0]) {
			this.version = in.readInt();
		}
		if (bdata[1]) {
			this.size = in.readLong();
		}
		if (bdata[2]) {
			this.creation = new Date(in.readLong());
		}
		if (bdata[3]) {
			this.lastModified = new Date(in.readLong());
		}
		if (bdata[4]) {
			// Any byte other than 1 reads as false.
			this.licenseExist = (in.readByte() == 1);
		}
	}

	/**
	 * Zero, because the parcel holds no special objects such as file descriptors.
	 */
	@Override
	public int describeContents() { return 0; }
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Null strings are written too, so absent string fields come back as null.
		dest.writeStringArray(new String[] {
				getId(),
				getParent(),
				documentId,
				type,
				extension,
				creator,
				creatorId,
				creatorName,
				description,
				status
			});

		// One flag per boxed or Date field. For example, version 3 with no size writes true, false
		// and then only the int 3, and the reader skips the size read.
		dest.writeBooleanArray(new boolean[] {
				version != null,
				size != null,
				creation != null,
				lastModified != null,
				licenseExist != null
			});

		if (version != null) {
			dest.writeInt(version);
		}
		if (size != null) {
			dest.writeLong(size);
		}
		if (creation != null) {
			// Dates go as epoch milliseconds and are rebuilt with new Date, so the copy does not
			// share the original object.
			dest.writeLong(creation.getTime());
		}
		if (lastModified != null) {
			dest.writeLong(lastModified.getTime());
		}
		if (licenseExist != null) {
			dest.writeByte((byte) (licenseExist ? 1 : 0));
		}
	}

	public String getDocumentId() { return documentId; }
	public void setDocumentId(String documentId) { this.documentId = documentId; }
	public Integer getVersion() { return version; }
	public void setVersion(Integer version) { this.version = version; }
	public String getType() { return type; }
	public void setType(String type) { this.type = type; }
	public String getExtension() { return extension; }
	public void setExtension(String extension) { this.extension = extension; }
	public Long getSize() { return size; }
	public void setSize(Long size) { this.size = size; }
	public Date getCreation() { return creation; }
	public void setCreation(Date creation) { this.creation = creation; }
	public Date getLastModified() { return lastModified; }
	public void setLastModified(Date lastModified) { this.lastModified = lastModified; }
	public String getCreator() { return creator; }
	public void setCreator(String creator) { this.creator = creator; }
	public String getCreatorId() { return creatorId; }
	public void setCreatorId(String creatorId) { this.creatorId = creatorId; }
	public String getCreatorName() { return creatorName; }
	public void setCreatorName(String creatorName) { this.creatorName = creatorName; }
	public String getDescription() { return description; }
	public void setDescription(String description) { this.description = description; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public Boolean getLicenseExist() { return licenseExist; }
	public void setLicenseExist(Boolean licenseExist) { this.licenseExist = licenseExist; }

	/**
	 * Android looks up this static field by name to rebuild instances from a Parcel.
	 */
	public static final Parcelable.Creator<DocumentItemInfo> CREATOR = new Parcelable.Creator<DocumentItemInfo>() {
		@Override
		public DocumentItemInfo createFromParcel(Parcel in) {
			return new DocumentItemInfo(in);
		}

		@Override
		public DocumentItemInfo[] newArray(int size) {
			return new DocumentItemInfo[size];
		}
	};
}
