/*
 * Holds the results of folder queries, creates, removals and copies or moves. For a query, merge
 * attaches to each folder the owner record found by its owner id.
 */
package com.belvivik.ws.parameter.vault;

import com.belvivik.ws.data.FolderInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;
import java.util.Map;

public class FolderServiceResult extends ServiceResult {
    public static class Query extends FolderServiceResult {
        public List<FolderInfo> list;
        public Map<String,UserInfo> users;
        public Long total = null;

        @Override
        public void merge() {
            // Skipped unless both list and users came back. An owner id missing from users sets
            // that folder's owner info to null.
            if ((list != null) && (users != null)) {
                for (FolderInfo folder : list) {
                    folder.setOwnerInfo(users.get(folder.getOwnerId()));
                }
            }
        }
    }

    public static class Create extends FolderServiceResult {
        public FolderInfo info;
    }

    public static class Remove extends FolderServiceResult {}
    public static class CopyMove extends FolderServiceResult {
        public FolderInfo info;
    }
}
