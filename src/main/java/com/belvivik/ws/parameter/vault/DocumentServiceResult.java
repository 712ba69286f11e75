/*
 * Holds the results of document queries, copies and moves, creates, updates and removals. For a
 * query, merge joins the lists and maps returned together: it puts creator names onto items, items
 * onto their documents by document id, and folder and owner records onto each document by id. For
 * a copy or move, merge adds the returned item to the returned document. A folder or owner that
 * cannot be found is logged and skipped, and the merge goes on.
 */
package com.belvivik.ws.parameter.vault;

import com.belvivik.util.ListUtil;
import com.belvivik.util.Predicate;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.data.FolderInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.List;
import java.util.Map;

public class DocumentServiceResult extends ServiceResult {
    public static class Query extends DocumentServiceResult {
        public List<DocumentItemInfo> items;
        public List<DocumentInfo> list;
        public Map<String,FolderInfo> folders;
        public Map<String,UserInfo> users;
        public Long total = null;
        @Override
        public void merge() {
            if (items != null) {
                for (DocumentItemInfo item : items) {
                    // Items whose creator id is absent from users keep their creator fields
                    // unchanged, as do all items when users is null.
                    UserInfo info = (users == null) ? null : users.get(item.getCreatorId());
                    if (info != null) {
                        item.setCreator(info.getUsername());
                        item.setCreatorName(info.getUsername());
                    }
                }
            }

            if (list != null) {
                for (DocumentInfo doc : list) {
                    final String docId = doc.getId();
                    // Each document gets its own filtered list of the items whose documentId
                    // equals its id; docId is final so the anonymous predicate can capture it.
                    doc.setItems(ListUtil.findAll(items,new Predicate<DocumentItemInfo>() {
                        @Override
                        public boolean of(DocumentItemInfo item) {
                            return ((item != null) && (docId.equals(item.getDocumentId())));
                        }
                    }));

                    FolderInfo folder = (folders == null)?null:folders.get(doc.getFolderId());
                    if (folder == null) {
                        logger.warn("Unable to find dependent folder {}",doc.getFolderId());
                    } else {
                        doc.setFolderInfo(folder);
                        logger.debug("Has folder {} for doc {}, folderName set to {}",folder.getName(),docId,doc.getFolderName());
                    }
                    UserInfo ownerInfo = (users == null) ? null : users.get(doc.getOwnerId());
                    if (ownerInfo == null) {
                        logger.warn("Unable to find dependent owner {}", doc.getOwnerId());
                    } else {
                        doc.setOwnerInfo(ownerInfo);
                        // An owner name already on the document wins. The username fills it only
                        // when it is blank, and if it is still blank afterwards the raw ownerId is
                        // used. Example: with owner empty, ownerId u7 and no users map, the owner
                        // becomes u7.
                        if (StringUtil.isNullOrEmpty(doc.getOwner())) doc.setOwner(ownerInfo.getUsername());
                        logger.debug("Has owner {} for doc {}, owner set to {}",ownerInfo.getUsername(),docId,doc.getOwner());
                    }
                    if (StringUtil.isNullOrEmpty(doc.getOwner())) doc.setOwner(doc.getOwnerId());
                }
            }
        }
    }
    public static class CopyMove extends DocumentServiceResult {
        public DocumentInfo info;
        public DocumentItemInfo item;
        @Override
        public void merge() {
            // Joins only when both parts came back; otherwise the result stays as received.
            if ((info != null) && (item != null)) info.addItem(item);
        }
    }
    public static class Create extends DocumentServiceResult {
        public DocumentInfo info;
    }

    public static class Update extends DocumentServiceResult {}
    public static class Remove extends DocumentServiceResult {}
}
