package com.belvivik.ws.criteria;

/**
 * Filter for key request listings; only the paging is set.
 */
public class KeyRequestCriteria extends ListCriteria {

}
