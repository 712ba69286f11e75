/*
 * Records a key request between a requestor and a responder, with addresses, times, status and a
 * KeyRequestParam that holds endpoint and document details. Type and status are stored as strings
 * so Jackson maps them as plain text. Their enum overloads convert through StringUtil and are
 * hidden from Jackson. The endpoint, user and document accessors read through params and return
 * null while params is null, and the setters among them create params on first use. The requestor
 * and responder objects are left out of JSON, and the name getters use them.
 */
package com.belvivik.ws.data;

import com.belvivik.data.KeyRequestParam;
import com.belvivik.enumeration.KeyRequestStatus;
import com.belvivik.enumeration.KeyRequestType;
import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

public class KeyRequestInfo extends EntityInfo {
	private String			type;
	private String			requestorId;
	private String			responderId;
	private String			requestIp;
	private String			clientIp;
	/**
	 * Holds the user, endpoint and document details. The JsonIgnore accessors below read and write
	 * it, while Jackson maps it whole through getParams.
	 */
	private KeyRequestParam	params;
	private Date 			requested;
	private Date 			responded;
	private String			status;
	private String			reference;
	/**
	 * Loaded user objects, excluded from JSON. When they are null, the name getters fall back to
	 * the stored ids.
	 */
	private UserInfo		requestor;
	private UserInfo		responder;
		
	/**
	 * The String accessors are marked as the "type" property so Jackson picks them over the enum
	 * overload of the same name.
	 */
	@JsonProperty( "type" )
	public String getType() {
		return type;
	}

	@JsonProperty( "type" )
	public void setType(String type) {
		this.type = type;
	}

	@JsonIgnore
	public void setType(KeyRequestType type) {
		this.type = StringUtil.getString(type);
	}

	/**
	 * Tests the stored string against the enum through StringUtil.equal, the counterpart of the
	 * conversion done in setType.
	 */
	@JsonIgnore
	public boolean hasType(KeyRequestType type) {
		return StringUtil.equal(this.type, type);
	}
	
	public String getRequestorId() {
		return requestorId;
	}
	public void setRequestorId(String requestorId) {
		this.requestorId = requestorId;
	}

	public String getResponderId() {
		return responderId;
	}
	public void setResponderId(String responderId) {
		this.responderId = responderId;
	}
	
	public String getRequestIp() {
		return requestIp;
	}
	public void setRequestIp(String requestIp) {
		this.requestIp = requestIp;
	}
	
	public String getClientIp() {
		return clientIp;
	}
	public void setClientIp(String clientIp) {
		this.clientIp = clientIp;
	}
	
	@JsonProperty( "status" )
	public String getStatus() {
		return status;
	}
	
	@JsonProperty( "status" )
	public void setStatus(String status) {
		this.status = status;
	}

	/**
	 * Stores the enum in its StringUtil string form, so both JSON and hasStatus see only the
	 * string.
	 */
	@JsonIgnore
	public void setStatus(KeyRequestStatus status) {
		this.status = StringUtil.getString(status);
	}

	@JsonIgnore
	public boolean hasStatus(KeyRequestStatus status) {
		return StringUtil.equal(this.status, status);
	}

	public Date getRequested() {
		return requested;
	}

	public void setRequested(Date requested) {
		this.requested = requested;
	}
	
	public Date getResponded() {
		return responded;
	}

	public void setResponded(Date responded) {
		this.responded = responded;
	}
	
	public KeyRequestParam getParams() {
		return params;
	}
	
	public void setParams(KeyRequestParam params) {
		this.params = params;
	}

	public String getReference() {
		return reference;
	}

	public void setReference(String reference) {
		this.reference = reference;
	}

	@JsonIgnore
	public UserInfo getRequestor() { return requestor; }
	@JsonIgnore
	public void setRequestor(UserInfo requestor) { this.requestor = requestor; }

	@JsonIgnore
	public UserInfo getResponder() { return responder; }
	@JsonIgnore
	public void setResponder(UserInfo responder) { this.responder = responder; }
	
	/**
	 * Picks a display name: requestorId when no requestor is loaded, otherwise the profile full
	 * name when present and non-empty, otherwise the username. For example, a requestor whose full
	 * name is empty yields its username.
	 */
	@JsonIgnore
	public String getRequestorName() {
		if( requestor == null )
			return this.requestorId;
		else if ((requestor.getProfile() != null) && (!StringUtil.isNullOrEmpty(requestor.getProfile().getFullName()))) {
			return requestor.getProfile().getFullName();
		} else {
			return requestor.getUsername();
		}
	}
	
	@JsonIgnore
	public void setRequestorName(String requestorName) {}
	
	/**
	 * Applies the same fallback as getRequestorName to the responder and responderId.
	 */
	@JsonIgnore
	public String getResponderName() {
		if( responder == null )
			return this.responderId;
		else if ((responder.getProfile() != null) && (!StringUtil.isNullOrEmpty(responder.getProfile().getFullName()))) {
			return responder.getProfile().getFullName();
		} else {
			return responder.getUsername();
		}
	}
	
	@JsonIgnore
	public void setResponderName(String responderName) {}

	@JsonIgnore
	public String getUser() { return (params == null) ? null : params.getUser(); }
	/**
	 * Creates params on first use, so the user can be set before any other parameter.
	 */
	@JsonIgnore
	public void setUser(String user) {
		if( params == null )
			params = new KeyRequestParam();
		params.setUser(user);
	}

	@JsonIgnore
	public String getEndpointId() { return (params == null) ? null : params.getEndpointId(); }
	@JsonIgnore
	public void setEndpointId(String endpointId) {
		if( params == null )
			params = new KeyRequestParam();
		params.setEndpointId(endpointId);
	}
	
	@JsonIgnore
	public String getAssetTag() { return (params == null) ? null : params.getEndpointAssetTag(); }
	@JsonIgnore
	public void setAssetTag(String endpointAssetTag) {}

	@JsonIgnore
	public String getDescription() { return (params == null) ? null : params.getEndpointDescription(); }
	@JsonIgnore
	public void setDescription(String endpointDescription) {}
	
	/**
	 * Reads the new endpoint id, which params keeps separately from the value returned by
	 * getEndpointId.
	 */
	@JsonIgnore
	public String getNewEndpointId() { return (params == null) ? null : params.getNewEndpointId(); }

	@JsonIgnore
	public void setNewEndpointId(String endpointId) {
		if( params == null )
			params = new KeyRequestParam();
		params.setNewEndpointId(endpointId);
	}
	
	@JsonIgnore
	public String getNewAssetTag() { return (params == null) ? null : params.getNewEndpointAssetTag(); }
	@JsonIgnore
	public void setNewAssetTag(String endpointAssetTag) {}

	@JsonIgnore
	public String getNewDescription() { return (params == null) ? null : params.getNewEndpointDescription(); }
	@JsonIgnore
	public void setNewDescription(String endpointDescription) {}
	
	@JsonIgnore
	public String getDocumentId() { return (params == null) ? null : params.getDocumentId(); }
	@JsonIgnore
	public void setDocumentId(String documentId) {
		if( params == null )
			params = new KeyRequestParam();
		params.setDocumentId(documentId);
	}
}
