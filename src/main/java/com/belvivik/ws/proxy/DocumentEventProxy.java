/*
 * Reads document events through DocumentEventClient, newest first, and posts new events for a
 * document. Only offset-0 reads use the local cache, keyed by document id plus the requested
 * range. The two invalidate methods build the same keys so they can drop those entries. sendEvent
 * builds an event from document data, the current credential and a numeric status.
 */
package com.belvivik.ws.proxy;

import android.content.Context;
import android.text.TextUtils;

import com.belvivik.enumeration.DocumentType;
import com.belvivik.util.DocumentTypeHelper;
import com.belvivik.util.JsonUtil;
import com.belvivik.ws.client.vault.DocumentEventClient;
import com.belvivik.ws.criteria.DocumentEventCriteria;
import com.belvivik.ws.data.DocumentEventInfo;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItemInfo;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Date;
import java.util.List;

public class DocumentEventProxy extends ServiceProxy {

  private DocumentEventClient client = new DocumentEventClient(getManager());

  public DocumentEventProxy(Context context) {
    super(context);
    setLastClient(client);
  }

  public DocumentEventProxy(ServiceProxyManager manager) {
    super(manager);
    setLastClient(client);
  }

  public void invalidateDocumentEventCache(String documentId) {
    String key = CacheKeys.getDocumentEventCacheKey(documentId, null, null);
    invalidateCacheItems(key);
  }
  
  /**
   * Only a pageOffset of 0 matches a key that getDocumentEvents writes, because other offsets are
   * never cached.
   */
  public void invalidatePageCache(String documentId, int pageOffset, int pageSize) {
    String key = CacheKeys.getDocumentEventCacheKey(documentId, pageOffset, pageSize);
    invalidateCacheItems(key);
  }
  
  public List<DocumentEventInfo> getDocumentEvents(String documentId) {
    return getDocumentEvents(documentId, 0, null);
  }
  
  /**
   * The key depends on the limit. Offset 0 with limit 10 caches under ".../<id>/0-9". Offset 0
   * with a null limit uses the bare ".../<id>" key, which is the one invalidateDocumentEventCache
   * removes.
   */
  public List<DocumentEventInfo> getDocumentEvents(String documentId, int offset, Integer limit) {
    List<DocumentEventInfo> result;
    if (TextUtils.isEmpty(documentId)) {
      logger.warn("Document ID cannot be null/ empty");
      lastStatus = 100002;
      result = null;
    } else {
      String key = CacheKeys.getDocumentEventCacheKey(documentId, offset, limit);
      if (offset == 0) {
        result = getCachedItem(key, new TypeReference<List<DocumentEventInfo>>() {
        }, 0L);
        if (result != null)
          return result;
      }
      DocumentEventCriteria c = new DocumentEventCriteria();
      c.setOrderBy("date");
      c.setAscending(false);
      c.setDocumentId(documentId);
      c.setOffset(offset);
      c.setLimit(limit);
      result = client.list(c);
      if (result != null && offset == 0) {
        putSmallStuffInCache(key, result);
      }
    }

    return result;
  }
  /**
   * Status 0 maps to SUCCESS, 1010 to ACCESS_DENIED and any other value to FAILURE. The credential
   * comes from the shared ServiceProxyManager instance for this context, and the event timestamp
   * is the time of sending.
   */
  public void sendEvent(DocumentInfo di, DocumentItemInfo dii, String eventType, int status) {
    ServiceProxyManager spm = ServiceProxyManager.getInstance(getContext());

    String statusStr;
    if (status == 0) {
      statusStr = "SUCCESS";
    } else if (status == 1010) {
      statusStr = "ACCESS_DENIED";
    } else
      statusStr = "FAILURE";


    // documentFormat is the server-side type name, a dot, then the item's extension, with the type
    // derived from that same extension.
    DocumentTypeHelper.DocumentType dt = DocumentTypeHelper.getDocumentTypeByExtension(dii.getExtension());
    DocumentType serverDt = DocumentTypeHelper.getServerDocumentType(dt);
    String documentFormat = serverDt.name() + "."
      + dii.getExtension();
    DocumentEventInfo info = new DocumentEventInfo();
    info.eventType = eventType;
    info.companyId = spm.getCredential().companyId;
    info.documentId = di.getId();
    info.documentFormat = documentFormat;
    info.documentName = di.getName();
    info.documentPath = di.getPath();
    info.documentVersion = String.valueOf(dii.getVersion());
    info.endpointId = spm.getCredential().endpointId;
    info.eventTimeStamp = new Date(System.currentTimeMillis());
    info.ownerUsername = di.getOwner();
    info.userId = spm.getCredential().userId;
    info.username = spm.getCredential().userName;
    info.status = statusStr;

    logger.debug("Sending document event {}", JsonUtil.toJsonString(info));


    // The create result is not checked.
    client.create(info);
  }
}
