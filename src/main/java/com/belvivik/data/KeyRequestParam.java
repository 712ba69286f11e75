/*
 * A plain bean of string parameters for a key request: the requesting user and client IP, the
 * current endpoint's id, asset tag and description, a second set of endpoint fields prefixed new,
 * and the document's id, owner, path and title. Every field starts null and each setter stores its
 * argument as given, with no checks, so the caller decides which fields are filled.
 */
package com.belvivik.data;

public class KeyRequestParam {
    private String user;
    private String endpointId;
    private String endpointAssetTag;
    private String endpointDescription;
    /**
     * The three new* fields mirror endpointId, endpointAssetTag and endpointDescription one for
     * one, and each is set independently of its counterpart.
     */
    private String newEndpointId;
    private String newEndpointAssetTag;
    private String newEndpointDescription;
    /**
     * The document fields have no link to the endpoint fields, so a request may fill either group,
     * both or neither.
     */
    private String documentId;
    /**
     * Held as a string only; nothing here parses or validates the address.
     */
    private String clientIp;
    private String documentOwner;
    private String documentPath;
    private String documentTitle;

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    public String getEndpointId() {
        return endpointId;
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getDocumentId() {
        return documentId;
    }

    public void setDocumentId(String documentId) {
        this.documentId = documentId;
    }

    public String getClientIp() {
        return clientIp;
    }

    public void setClientIp(String clientIp) {
        this.clientIp = clientIp;
    }

    public String getEndpointAssetTag() {
        return endpointAssetTag;
    }

    public void setEndpointAssetTag(String endpointAssetTag) {
        this.endpointAssetTag = endpointAssetTag;
    }

    public String getEndpointDescription() {
        return endpointDescription;
    }

    public void setEndpointDescription(String endpointDescription) {
        this.endpointDescription = endpointDescription;
    }

    public String getNewEndpointId() {
        return newEndpointId;
    }

    public void setNewEndpointId(String newEndpointId) {
        this.newEndpointId = newEndpointId;
    }

    public String getNewEndpointAssetTag() {
        return newEndpointAssetTag;
    }

    public void setNewEndpointAssetTag(String newEndpointAssetTag) {
        this.newEndpointAssetTag = newEndpointAssetTag;
    }

    public String getNewEndpointDescription() {
        return newEndpointDescription;
    }

    public void setNewEndpointDescription(String newEndpointDescription) {
        this.newEndpointDescription = newEndpointDescription;
    }

    public String getDocumentOwner() {
        return documentOwner;
    }

    public void setDocumentOwner(String documentOwner) {
        this.documentOwner = documentOwner;
    }

    public String getDocumentPath() {
        return documentPath;
    }

    public void setDocumentPath(String documentPath) {
        this.documentPath = documentPath;
    }

    public String getDocumentTitle() {
        return documentTitle;
    }

    public void setDocumentTitle(String documentTitle) {
        this.documentTitle = documentTitle;
    }
}
