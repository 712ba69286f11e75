/*
 * Holds the results of review queries, creates and deletes. After a query, merge attaches reviewer
 * and item records from the lookup maps to each review in the list, matched by id.
 */
package com.belvivik.ws.parameter.vault;

import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.data.DocumentReviewInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;
import java.util.Map;

public class DocumentReviewServiceResult extends ServiceResult {
    public static class Query extends DocumentReviewServiceResult {
        public List<DocumentReviewInfo> list;
        public Map<String,DocumentItemInfo> items;
        public Map<String,UserInfo> reviewers;
        public Long total;

        @Override
        public void merge() {
            if (list != null) {
                for (DocumentReviewInfo next : list) {
                    // Each map is applied only when present. When a map is present but lacks the
                    // id, get returns null and the review's reviewer or item is set to null.
                    if (reviewers != null) next.setReviewer(reviewers.get(next.getReviewerId()));
                    if (items != null) next.setItem(items.get(next. getItemId()));
                }
            }
        }
    }
    public static class Create extends DocumentReviewServiceResult {
        public DocumentReviewInfo info;
    }
    public static class Delete extends DocumentReviewServiceResult {}
}
