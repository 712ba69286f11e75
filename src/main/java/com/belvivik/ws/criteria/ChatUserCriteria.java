package com.belvivik.ws.criteria;

/**
 * Filter for chat user listings; only the paging is set.
 */
public class ChatUserCriteria extends ListCriteria {

}
