package com.belvivik.ws.criteria;

/**
 * Filter for document review listings; only the paging is set.
 */
public class DocumentReviewCriteria extends ListCriteria {

}
