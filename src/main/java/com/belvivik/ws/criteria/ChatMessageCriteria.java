package com.belvivik.ws.criteria;

/**
 * Filter for chat message listings; only the paging is set.
 */
public class ChatMessageCriteria extends ListCriteria {

}
