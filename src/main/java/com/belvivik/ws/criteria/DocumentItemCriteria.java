/*
 * Adds to the paging in ListCriteria the id of the document whose items are listed, null until
 * set.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for the items (versions) of one document.
 */
public class DocumentItemCriteria extends ListCriteria {

	private String documentId;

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

}
