package com.belvivik.ws.data;

import com.belvivik.security.License;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Unknown JSON properties are skipped instead of failing.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocumentIdentity {

	private String documentId;
	private String documentItemId;
	private Integer revisionNo;
	private License userLicense;
	private Boolean pdfConverted;
	
	/**
	 * @return the documentId
	 */
	public String getDocumentId() {
		return documentId;
	}
	
	/**
	 * @param documentId the documentId to set
	 */
	public void setDocumentId(
		String documentId) {
		this.documentId = documentId;
	}
	
	/**
	 * @return the documentItemId
	 */
	public String getDocumentItemId() {
		return documentItemId;
	}
	
	/**
	 * @param documentItemId the documentItemId to set
	 */
	public void setDocumentItemId(
		String documentItemId) {
		this.documentItemId = documentItemId;
	}
	
	/**
	 * @return the revisionNo
	 */
	public Integer getRevisionNo() {
		return revisionNo;
	}
	
	/**
	 * @param revisionNo the revisionNo to set
	 */
	public void setRevisionNo(
		Integer revisionNo) {
		this.revisionNo = revisionNo;
	}

	
	/**
	 * @return the userLicense
	 */
	public License getUserLicense() {
		return userLicense;
	}

	
	/**
	 * @param userLicense the userLicense to set
	 */
	public void setUserLicense(
		License userLicense) {
		this.userLicense = userLicense;
	}

	
	/**
	 * @return the pdfConverted
	 */
	public Boolean getPdfConverted() {
		return pdfConverted;
	}

	
	/**
	 * @param pdfConverted the pdfConverted to set
	 */
	public void setPdfConverted(
		Boolean pdfConverted) {
		this.pdfConverted = pdfConverted;
	}

	/**
	 * Identity is documentId plus documentItemId only. revisionNo, userLicense and pdfConverted
	 * are ignored, so two identities differing only there collide as set members or map keys. Keep
	 * this in step with equals.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// Worked number: result = 31*(31 + h(documentId)) + h(documentItemId). With both ids null
		// it is 961.
		result = prime * result + ((documentId == null) ? 0 : documentId.hashCode());
		result = prime * result + ((documentItemId == null) ? 0 : documentItemId.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) { return true; }
		if (obj == null) { return false; }
		// Uses exact class, not instanceof, so an instance of a subclass never equals a plain
		// DocumentIdentity.
		if (getClass() != obj.getClass()) { return false; }
		DocumentIdentity other = (DocumentIdentity) obj;
		// Two null ids count as equal.
		if (documentId == null) {
			if (other.documentId != null) { return false; }
		} else if (!documentId.equals(other.documentId)) { return false; }
		if (documentItemId == null) {
			if (other.documentItemId != null) { return false; }
		} else if (!documentItemId.equals(other.documentItemId)) { return false; }
		return true;
	}
	
	
}
