/*
 * Plain holder for one row of a documents-shared-with-circles report: a Double circle count plus
 * the document's id and name. It is registered in ReportParam under "tsc", and its fields are
 * public as well as reachable through accessors.
 */
package com.belvivik.ws.report;

public class UsageTopSharedDocByCircleRecord {
	public Double 		noOfSharedCircles;
    public String 		documentId;    
    public String 		documentName;
	
    public UsageTopSharedDocByCircleRecord() {}
    
    /**
     * Arguments are taken in the order count, document id, document name.
     */
    public UsageTopSharedDocByCircleRecord(Double noOfSharedCircles, String document_id, String document_name) {
        this.noOfSharedCircles = noOfSharedCircles;
        this.documentId = document_id;
        this.documentName = document_name;
    }

	public Double getNoOfSharedCircles() {
		return noOfSharedCircles;
	}

	public void setNoOfSharedCircles(Double noOfSharedCircles) {
		this.noOfSharedCircles = noOfSharedCircles;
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
