package com.belvivik.ws.criteria;

/**
 * Filter for CMP system configuration listings; only the paging is set.
 */
public class CmpSystemCriteria extends ListCriteria {

}
