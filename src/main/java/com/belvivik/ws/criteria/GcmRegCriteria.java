package com.belvivik.ws.criteria;

/**
 * Filter for GCM registration listings; only the paging is set.
 */
public class GcmRegCriteria extends ListCriteria {

}
