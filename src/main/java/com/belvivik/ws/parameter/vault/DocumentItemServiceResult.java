/*
 * Result types paired one-to-one with the document item requests. Results that carry data expose
 * it in public fields; the others exist only so that each request has a result type of its own.
 * Query also carries a user map keyed by id, and merge copies the matching user's name into each
 * item. The map itself is left unchanged.
 */
package com.belvivik.ws.parameter.vault;

import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;
import java.util.Map;

public class DocumentItemServiceResult extends ServiceResult {
    public static class Query extends DocumentItemServiceResult {
        public List<DocumentItemInfo> list;
        public Map<String,UserInfo> users;
        /**
         * Starts as null and stays null when the response has no total, which keeps an absent
         * total apart from 0.
         */
        public Long total = null;

        /**
         * Sets the creator fields of each item from the user with its creator id. An item keeps its
         * existing creator fields when users is absent or has no such user.
         */
        @Override
        public void merge() {
            // A null list leaves nothing to do; an empty list runs no iterations.
            if (list != null) {
                for (DocumentItemInfo item : list) {
                    // Looks up the user by the item's creator id. A null map gives no match rather
                    // than failing, and so does a creator id that is not in the map.
                    UserInfo info = (users == null) ? null : users.get(item.getCreatorId());
                    if (info != null) {
                        // Both fields get the username; no other UserInfo field is read. For
                        // example, creator id "u1" mapped to a user with username "name1" sets
                        // creator and creatorName to "name1".
                        item.setCreator(info.getUsername());
                        item.setCreatorName(info.getUsername());
                    }
                }
            }
        }
    }

    public static class Upload extends DocumentItemServiceResult {
        public String itemId;
        public Integer revision;
    }

    public static class InitUpload extends DocumentItemServiceResult {
        public String itemId;
        /**
         * The value TokenUpload, CommitUpload and CancelUpload put in their paths; itemId and
         * revision come back with it before any data is sent.
         */
        public String token;
        public Integer revision;
    }

    /** Read from Base64 text, as Jackson does for byte arrays. */
    public static class Download extends DocumentItemServiceResult {
        /**
         * Holds only the bytes of the requested range, or of the whole item when no range was
         * given.
         */
        public byte[] data;
    }

    /**
     * Carry nothing beyond the base result; they exist so each request has a matching result type.
     */
    public static class Update extends DocumentItemServiceResult {}
    public static class TokenUpload extends DocumentItemServiceResult {}
    public static class CommitUpload extends DocumentItemServiceResult {}
    public static class CancelUpload extends DocumentItemServiceResult {}
    public static class Remove extends DocumentItemServiceResult {}
}
