package com.belvivik.ws.criteria;

/**
 * Filter for chat group listings; only the paging is set.
 */
public class ChatGroupCriteria extends ListCriteria {

}
