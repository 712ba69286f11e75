/*
 * Extends the event filter with the id of the document whose events are wanted; it starts null.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for the events of one document.
 */
public class DocumentEventCriteria extends EventCriteria {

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
