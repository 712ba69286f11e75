/*
 * Carries license, document and message details together with a status and an approval flag. Each
 * field has a plain getter and setter with no checks, so every field stays null until it is set.
 */
package com.belvivik.cloak.util;

import com.belvivik.enumeration.MessageStatus;
import com.belvivik.security.License;

public class CloakParams 
{
    /**
     * A full License object and a separate licenseRef string are both held, and nothing here keeps
     * them consistent.
     */
    private License license;
    private String licenseRef;
    private String messageId;
    private String documentName;
    private String documentId;
    private MessageStatus status;
    /**
     * A boxed Boolean, so null can stand for unset alongside true and false. Callers unboxing
     * getApproved must handle null.
     */
    private Boolean approved;

    public Boolean getApproved() {
        return approved;
    }

    public void setApproved(Boolean approved) {
        this.approved = approved;
    }

    public License getLicense() {
        return license;
    }

    public void setLicense(License license) {
        this.license = license;
    }

    public String getLicenseRef() {
        return licenseRef;
    }

    public void setLicenseRef(String licenseRef) {
        this.licenseRef = licenseRef;
    }

    public String getDocumentName() {
        return documentName;
    }

    public void setDocumentName(String documentName) {
        this.documentName = documentName;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getMessageId() {
        return messageId;
    }

    public MessageStatus getStatus() {
        return status;
    }

    public void setMessageId(String messageId) {
        this.messageId = messageId;
    }

    public void setStatus(MessageStatus status) {
        this.status = status;
    }
}
