/*
 * Plain holder for one row of a documents-shared-with-users report: a Double user count plus the
 * document's id and name. It is registered in ReportParam under "tsu", and its fields are public
 * as well as reachable through accessors.
 */
package com.belvivik.ws.report;

public class UsageTopSharedDocByUserRecord {

	public Double 		noOfSharedUsers;
    public String 		documentId;    
    public String 		documentName;
	
    public UsageTopSharedDocByUserRecord() {}
    
    /**
     * Arguments are taken in the order count, document id, document name.
     */
    public UsageTopSharedDocByUserRecord(Double noOfSharedUsers, String document_id, String document_name) {
        this.noOfSharedUsers = noOfSharedUsers;
        this.documentId = document_id;
        this.documentName = document_name;
    }

	public Double getNoOfSharedUsers() {
		return noOfSharedUsers;
	}

	public void setNoOfSharedUsers(Double noOfSharedUsers) {
		this.noOfSharedUsers = noOfSharedUsers;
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
