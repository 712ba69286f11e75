/*
 * A plain holder that the contact picker fills through setters with a contact's name, email,
 * contact URI and thumbnail URI.
 */
package com.belvivik.cloak.ui.contact;

import android.net.Uri;

/**
 * One phone contact with an email address, as shown in the recipient picker.
 */
public class ContactInfo {

	private String name;
	private String email;
	/** The column index of the contact id in the query that produced this contact. */
	private int contact_id_int;
	/**
	 * The contact's URI is kept as a Uri, while the thumbnail below is kept as a String.
	 */
	private Uri contactUri;
	private String thumbnailUri;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setContact_id_int(int contact_id_int) {
		this.contact_id_int = contact_id_int;
	}

	public Uri getContactUri() {
		return contactUri;
	}

	public void setContactUri(Uri contactUri) {
		this.contactUri = contactUri;
	}

	public String getThumbnailUri() {
		return thumbnailUri;
	}

	public void setThumbnailUri(String thumbnailUri) {
		this.thumbnailUri = thumbnailUri;
	}
}
