/*
 * Lets an object name extra fields that Validator requires only while checking that object.
 */
package com.belvivik.validator;

public interface Checkable {
	/**
	 * A null or empty array adds no required fields.
	 */
	public String[] getRequiredFields();
	public void setRequiredFields(String[] names);
}
