package com.belvivik.ws.criteria;

/**
 * Adds a circle filter to EventCriteria. The value is stored as given.
 */
public class UserEventCriteria extends EventCriteria {

	private String circle;

	/**
	 * @return the circle
	 */
	public String getCircle() {
		return circle;
	}

	/**
	 * @param circle the circle to set
	 */
	public void setCircle(
		String circle) {
		this.circle = circle;
	}

}
