package com.belvivik.ws.criteria;

/**
 * Filter for cloak event listings; only the paging is set.
 */
public class CloakEventCriteria extends ListCriteria {

}
