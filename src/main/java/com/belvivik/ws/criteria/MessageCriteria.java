/*
 * Adds anchor-based paging and a type filter to the inherited ListCriteria fields, as two strings
 * and a boxed flag stored as given.
 */
package com.belvivik.ws.criteria;

/**
 * Filter for message listings. anchor is a message id: forward true asks for the messages newer
 * than it, otherwise older ones. type is a JSON array of MessageType names.
 */
public class MessageCriteria extends ListCriteria {

	private String anchor;
	private Boolean forward;
	/**
	 * Held as raw text: callers build the JSON array themselves, and nothing here checks that it
	 * parses.
	 */
	private String type;

	/**
	 * @return the anchor
	 */
	public String getAnchor() {
		return anchor;
	}

	/**
	 * @param anchor the anchor to set
	 */
	public void setAnchor(
		String anchor) {
		this.anchor = anchor;
	}

	/**
	 * @return the forward
	 */
	public Boolean getForward() {
		return forward;
	}

	/**
	 * @param forward the forward to set
	 */
	public void setForward(
		Boolean forward) {
		this.forward = forward;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type the type to set
	 */
	public void setType(
		String type) {
		this.type = type;
	}

}
