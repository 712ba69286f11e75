/*
 * Holds one event with its date, owner, recipient and resource, each party given as both an id and
 * a username, and keeps the event type as a string.
 */
package com.belvivik.ws.data;

import com.belvivik.enumeration.CloakEventType;
import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * An event on a cloaked resource. Posted events name the owner and recipient by username; listed
 * events carry their ids, and the usernames are filled in from the result. The type is stored as a
 * string; the enum overload is hidden from Jackson.
 */
public class CloakEventInfo extends EntityInfo {
	private String type;
	private Date date;
	/**
	 * The id and username fields are independent; setting one does not fill or check the other.
	 */
	private String ownerId;
	private String ownerUsername;
	private String recipientId;
	private String recipientUsername;
	private String resourceId;
	private String resourceName;

	/**
	 * JsonProperty on both String accessors binds the JSON type property to them, so the two
	 * setType overloads do not clash during deserialization.
	 */
	@JsonProperty( "type" )
	public String getType() {
		return type;
	}

	@JsonProperty( "type" )
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * Converts the enum through StringUtil.getString, so both overloads fill the same string
	 * field.
	 */
	@JsonIgnore
	public void setType(CloakEventType type) {
		this.type = StringUtil.getString(type);
	}

	/**
	 * The Date is kept by reference, so a caller that changes that Date object afterwards changes
	 * this event too.
	 */
	public Date getDate() {
		return date;
	}
	public void setDate(Date date) {
		this.date = date;
	}

	public String getOwnerId() {
		return ownerId;
	}
	public void setOwnerId(String ownerId) {
		this.ownerId = ownerId;
	}

	public String getOwnerUsername() {
		return ownerUsername;
	}
	public void setOwnerUsername(String ownerUsername) {
		this.ownerUsername = ownerUsername;
	}

	public String getRecipientId() {
		return recipientId;
	}
	public void setRecipientId(String recipientId) {
		this.recipientId = recipientId;
	}

	public String getRecipientUsername() {
		return recipientUsername;
	}
	public void setRecipientUsername(String recipientUsername) {
		this.recipientUsername = recipientUsername;
	}

	public String getResourceId() {
		return resourceId;
	}
	public void setResourceId(String resourceId) {
		this.resourceId = resourceId;
	}

	public String getResourceName() {
		return resourceName;
	}
	public void setResourceName(String resourceName) {
		this.resourceName = resourceName;
	}
}
