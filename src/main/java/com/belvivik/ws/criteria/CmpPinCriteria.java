package com.belvivik.ws.criteria;

/**
 * Filter for CMP PIN listings; only the paging is set.
 */
public class CmpPinCriteria extends ListCriteria {

}
