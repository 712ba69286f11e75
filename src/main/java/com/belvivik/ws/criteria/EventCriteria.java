package com.belvivik.ws.criteria;

/**
 * Filter for event listings. It adds no field of its own; the user and document event criteria
 * build on it.
 */
public class EventCriteria extends ListCriteria {

}
