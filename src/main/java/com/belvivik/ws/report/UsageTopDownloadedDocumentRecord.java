/*
 * Plain holder for one row of a most-downloaded-documents report: a Long download count plus the
 * document's id and name. It is registered in ReportParam under "tdd", and its fields are public.
 */
package com.belvivik.ws.report;

public class UsageTopDownloadedDocumentRecord {
	public Long 		noOfDownloads;
    public String 		documentId;    
    public String 		documentName;
	
    public UsageTopDownloadedDocumentRecord() {}
    
    /**
     * The count comes first, then the id and name; the snake_case parameters map onto the
     * camelCase fields.
     */
    public UsageTopDownloadedDocumentRecord(Long noOfDownloads, String document_id, String document_name) {
        this.noOfDownloads = noOfDownloads;
        this.documentId = document_id;
        this.documentName = document_name;
    }

	public Long getNoOfDownloads() {
		return noOfDownloads;
	}

	public void setNoOfDownloads(Long noOfDownloads) {
		this.noOfDownloads = noOfDownloads;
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
