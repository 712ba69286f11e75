/*
 * Plain holder for one row of a most-viewed-documents report: a Long view count plus the
 * document's id and name. It is registered in ReportParam under "tvd", and its fields are public
 * as well as reachable through accessors.
 */
package com.belvivik.ws.report;

public class UsageTopViewedDocumentRecord {
	public Long 		noOfViews;
    public String 		documentId;    
    public String 		documentName;
	
    public UsageTopViewedDocumentRecord() {}
    
    /**
     * Arguments are taken in the order count, document id, document name.
     */
    public UsageTopViewedDocumentRecord(Long noOfViews, String document_id, String document_name) {
        this.noOfViews = noOfViews;
        this.documentId = document_id;
        this.documentName = document_name;
    }

	public Long getNoOfViews() {
		return noOfViews;
	}

	public void setNoOfViews(Long noOfViews) {
		this.noOfViews = noOfViews;
	}

	public String getDocumentId() {
		return documentId;
	}

	public void setDocumentId(String document_id) {
		this.documentId = document_id;
	}
	
	public String getDocumentName() {
		return documentName;
	}

	public void setDocumentName(String document_name) {
		this.documentName = document_name;
	}
}
