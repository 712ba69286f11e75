package com.belvivik.ws.criteria;

/**
 * Filter for company listings through the entity service; only the paging is set.
 */
public class CompanyCriteria extends ListCriteria {

}
