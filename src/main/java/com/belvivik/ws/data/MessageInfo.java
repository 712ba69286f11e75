/*
 * Holds a message with its three user ids, type, status, reply link, timestamp and parameters, and
 * keeps every serialized value as a string. Typed overloads convert enums and objects on the way
 * in, and getParsedParams converts params back out. The attached UserInfo objects let the username
 * getters prefer real usernames over the stored values.
 */
package com.belvivik.ws.data;

import com.belvivik.enumeration.MessageStatus;
import com.belvivik.enumeration.MessageType;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * A message between users. Type and status are stored as strings, and params as JSON text whose
 * shape depends on the type; the enum and object overloads are hidden from Jackson so JSON always
 * binds the String versions. The three users are attached on the client from the users map of a
 * result, and are left out of JSON.
 */
public class MessageInfo extends EntityInfo {
	/**
	 * userId, sender and recipient are three separate strings; the matching UserInfo fields are
	 * set apart from them and never derived here.
	 */
	private String		userId;
	private String		sender;
	private String		recipient;
	private String		type;
	private String		status;
	private String		responseTo;
	private Date		timestamp;
	private String		params;
	private UserInfo	userInfo;
	private UserInfo	senderInfo;
	private UserInfo	recipientInfo;

	public String getUserId() {
		return userId;
	}
	public void setUserId(String userId) {
		this.userId = userId;
	}

	public String getSender() {
		return sender;
	}
	public void setSender(String sender) {
		this.sender = sender;
	}

	public String getRecipient() {
		return recipient;
	}
	public void setRecipient(String recipient) {
		this.recipient = recipient;
	}

	/**
	 * Naming the JSON property on both String accessors makes Jackson bind them and not the
	 * ignored enum overload.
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
	public void setType(MessageType type) {
		this.type = StringUtil.getString(type);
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
	 * Fills the same status field as the String setter, through StringUtil.getString.
	 */
	@JsonIgnore
	public void setStatus(MessageStatus status) {
		this.status = StringUtil.getString(status);
	}

	public String getResponseTo() {
		return responseTo;
	}
	public void setResponseTo(String responseTo) {
		this.responseTo = responseTo;
	}

	public Date getTimestamp() {
		return timestamp;
	}
	public void setTimestamp(Date timestamp) {
		this.timestamp = timestamp;
	}

	@JsonProperty( "params" )
	public String getParams() {
		return params;
	}

	@JsonProperty( "params" )
	public void setParams(String params) {
		this.params = params;
	}

	/**
	 * Stores the params object as its JSON text.
	 */
	@JsonIgnore
	public void setParams(Object params) {
		this.params = JsonUtil.toJsonString(params);
	}

	/**
	 * Parses the params text into the given class; null when there are no params or they do not
	 * parse.
	 */
	public <T> T getParsedParams(Class<T> c) {
		// It takes an argument, so Jackson does not treat it as a property getter even without
		// JsonIgnore.
		return JsonUtil.forJsonString(params, c);
	}

	@JsonIgnore
	public UserInfo getUserInfo() { return userInfo; }
	@JsonIgnore
	public void setUserInfo(UserInfo userInfo) { this.userInfo = userInfo; }

	@JsonIgnore
	public UserInfo getSenderInfo() { return senderInfo; }
	@JsonIgnore
	public void setSenderInfo(UserInfo senderInfo) { this.senderInfo = senderInfo; }

	@JsonIgnore
	public UserInfo getRecipientInfo() { return recipientInfo; }
	@JsonIgnore
	public void setRecipientInfo(UserInfo recipientInfo) { this.recipientInfo = recipientInfo; }

	/**
	 * The sender's username when the sender is attached, otherwise the sender as stored.
	 */
	@JsonIgnore
	public String getSenderUsername() { return (senderInfo == null) ? sender : senderInfo.getUsername(); }

	/**
	 * The recipient's username when the recipient is attached, otherwise the recipient as stored.
	 */
	@JsonIgnore
	public String getRecipientUsername() { return (recipientInfo == null) ? recipient : recipientInfo.getUsername(); }
}
