/*
 * Carries one review of a document item between the web service and Android components: Jackson
 * maps it through its getters and setters, and Parcelable flattens it for passing between
 * components. writeToParcel and the Parcel constructor must agree field for field, because a
 * Parcel holds no names, only values read back in the order they were written. The reviewer and
 * item links are kept out of both JSON and the parcel, so they must be filled in again after
 * either trip.
 */
package com.belvivik.ws.data;

import android.os.Parcel;
import android.os.Parcelable;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.util.Date;

public class DocumentReviewInfo extends EntityInfo implements  Parcelable {
	private String reviewerId;
	private String itemId;
	private Date created;
	private String singingCertId;
	private String status;
	private String review;
	private String signature;
	
	private UserInfo reviewer;
	private DocumentItemInfo item;
	
	public DocumentReviewInfo(){
	}
	
	/**
	 * Copies the scalar fields and the reviewer link but not item, so the copy starts with no
	 * item. created and reviewer are the same objects as in the source, so changing them in place
	 * affects both copies.
	 */
	public DocumentReviewInfo clone(){
		DocumentReviewInfo dr = new DocumentReviewInfo();
		dr.setId(this.getId());
		dr.setItemId(this.itemId);
		dr.setReviewerId(this.reviewerId);
		dr.setSigningCertId(this.singingCertId);
		dr.setCreated(this.created);
		dr.setStatus(this.status);
		dr.setReview(this.review);
		dr.setSignature(this.signature);
		dr.setReviewer(this.reviewer);
		return dr;
	}
	
	public DocumentReviewInfo(Parcel in) {
		// must match the number of strings written in writeToParcel
		String[] sdata = new String[6];
		in.readStringArray(sdata);
		this.itemId = sdata[0];
		this.reviewerId = sdata[1];
		this.singingCertId = sdata[2];
		this.status = sdata[3];
		this.review = sdata[4];
		this.signature = sdata[5];

		// The single flag records whether created was written. readBooleanArray, like
		// readStringArray, needs the array length to equal the length that was written.
		boolean[] bdata = new boolean[1];
		in.readBooleanArray(bdata);

		if (bdata[0] == true) {
			this.created = new Date(in.readLong());
		}
	}
	
	@Override
	public int describeContents() { return 0; }
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeStringArray(new String[] { 
				itemId, 
				reviewerId,
				singingCertId,
				status, 
				review,
				signature
			});

		// A null date cannot be written as a long, so this flag tells the reader whether a long
		// follows.
		dest.writeBooleanArray(new boolean[] { 
				created != null 
			});

		if (this.created != null) {
			dest.writeLong(this.created.getTime());
		}

	}
	
	public String getItemId() { return itemId; }
	public void setItemId(String itemId) { this.itemId = itemId;}
	public String getReviewerId() { return reviewerId; }
	public void setReviewerId(String reviewerId) { this.reviewerId = reviewerId; }
	public String getSigningCertId() { return singingCertId; }
	public void setSigningCertId(String singingCertId) { this.singingCertId = singingCertId; }
	public Date getCreated() { return created; }
	public void setCreated(Date created) { this.created = created; }
	public String getStatus() { return status; }
	public void setStatus(String status) { this.status = status; }
	public String getReview() { return review; }
	public void setReview(String review) { this.review = review; }
	public String getSignature() { return signature; }
	public void setSignature(String signature) { this.signature = signature; }
	
	@JsonIgnore
	public UserInfo getReviewer() { return this.reviewer; }
	@JsonIgnore
	public void setReviewer(UserInfo reviewer) { this.reviewer = reviewer; }

	@JsonIgnore
	public DocumentItemInfo getItem() { return this.item; }
	@JsonIgnore
	public void setItem(DocumentItemInfo doc) { this.item = doc; }

	
	public static final Parcelable.Creator<DocumentReviewInfo> CREATOR = new Parcelable.Creator<DocumentReviewInfo>() {
		@Override
		public DocumentReviewInfo createFromParcel(Parcel in) {
			return new DocumentReviewInfo(in);
		}
		
		@Override
		public DocumentReviewInfo[] newArray(int size) {
			return new DocumentReviewInfo[size];
		}
	};
}
