/*
 * Builds the string keys for the local cache as paths under "cache", joined with the platform file
 * separator. getKey is the one joining routine. The other methods pass fixed segment constants and
 * caller values through it. The document-based methods go through getDocumentKey and then append a
 * suffix such as ".list", ".info", ".slice-N" or ".license-". Input checks differ from method to
 * method: some throw IllegalArgumentException on empty input, some return null, and the rest let
 * getKey silently drop empty segments.
 */
package com.belvivik.ws.proxy;

import android.text.TextUtils;

import com.belvivik.data.Document;
import com.belvivik.enumeration.DocumentType;
import com.belvivik.util.JsonUtil;

import java.io.File;

public class CacheKeys {
  public static final String INFO = ".info";
  public static final String LIST = ".list";
  public static final String ITEMS = ".items";
  public static final String SLICE = ".slice-";
  public static final String PATH_DEFAULT_CATEGORY = "cache";
  public static final String ADMIN_INFO = "admin.info";
  public static final String ALL_INFO = "all.info";
  public static final String PATH_DOCUMENT = "docs";
  public static final String PATH_USER_INFO = "users";
  public static final String INBOX = "inbox";
  public static final String USER = "user";
  public static final String CIRCLE = "circle";
  public static final String FROM = "from";
  public static final String FOLDER = "folder";
  public static final String TO = "to";
  public static final String CIRCLES = "circles";
  public static final String SHARED = "shared";
  public static final String OUTBOX = "outbox";
  public static final String USERS = "users";
  public static final String ENDPOINT_LIST = "endpointList";
  public static final String GCM_REG = "gcm_reg";

  /**
   * Always starts with "cache", then appends each usable token after a separator. On a '/'
   * platform, getKey("docs", "bob", "/reports/") gives "cache/docs/bob/reports".
   */
  public static String getKey(String... tokens) {

    // With no tokens the default category is used as the only token, so the result is
    // "cache/cache", not bare "cache".
    if (null == tokens || 0 == tokens.length)
      tokens = new String[]{PATH_DEFAULT_CATEGORY};

    StringBuilder ret = new StringBuilder();
    ret.append(PATH_DEFAULT_CATEGORY);

    for (String token : tokens) {
      if (!TextUtils.isEmpty(token)) {
        // After trimming, removes leading backslashes and leading and trailing forward slashes, so
        // " /a/b/ " becomes "a/b". A token that ends up empty, such as "/", adds no segment and no
        // separator.
        token = token.trim()
            .replaceAll("\\+$", "")
            .replaceAll("^([\\\\]+)", "")
            .replaceAll("/+$", "")
            .replaceAll("^([/]+)", "")
            .trim();
        if (!TextUtils.isEmpty(token)) {
          ret.append(File.separatorChar);
          // Rewrites slashes inside a token to the platform separator, so multi-level paths such
          // as "a\b" still nest as directories.
          if (File.separatorChar == '/') {
            ret.append(token.replace('\\', '/'));
          } else {
            ret.append(token.replace('/', '\\'));
          }
        }
      }
    }
    return ret.toString();
  }

  /**
   * The shape of the key depends on whether the path names a file version. For owner "bob", path
   * "reports/q1", version 3, a known type and extension "pdf", the key is
   * "cache/docs/bob/reports/q1/3/pdf". The extension becomes its own segment. With an unknown type
   * or no extension the key is "cache/docs/bob/reports/q1/3/". A path ending in a slash, or
   * version 0 or less, gives "cache/docs/bob/reports/q1/". The trailing separator makes later
   * suffixes such as ".list" land inside that directory.
   */
  public static String getDocumentKey(Document doc) {
    String result;
    if (doc == null
        || TextUtils.isEmpty(doc.getOwner())
        || TextUtils.isEmpty(doc.getPath())) {
      throw new IllegalArgumentException("Invalid doc " + JsonUtil.toJson(doc));
    }
    if (!doc.getPath().endsWith("/") && !doc.getPath().endsWith("\\") && doc.getVersion() > 0) {
      if (doc.getDocumentType() != DocumentType.UNKNOWN && !TextUtils.isEmpty(doc.getExtension())) {
        result = getKey(PATH_DOCUMENT, doc.getOwner(), doc.getPath(), String.valueOf(
            doc.getVersion()), doc.getExtension());
      }
      else {
        result = getKey(PATH_DOCUMENT, doc.getOwner(), doc.getPath(), String.valueOf(doc
            .getVersion())) + File.separatorChar;
      }
    }
    else {
      result = getKey(PATH_DOCUMENT, doc.getOwner(), doc.getPath()) + File.separatorChar;
    }
    return result;
  }

  public static String getDocumentSliceKey(Document doc, long sliceNumer) {
    return getDocumentKey(doc) + SLICE + sliceNumer;
  }

  public static String getDocumentInfoKey(Document root) {
    return getDocumentKey(root) + LIST;
  }

  public static String getDocumentListInfoKey(String owner, String path) {
    // A temporary Document carrying only owner and path, so the key follows getDocumentKey's
    // rules, including its exception on empty owner or path.
    Document d = new Document();
    d.setOwner(owner);
    d.setPath(path);
    return getDocumentKey(d) + LIST;
  }

  public static String getEndpointListKey(String companyId) {
    return getKey(ENDPOINT_LIST, companyId);
  }

  public static String getUserInfoKey(String filter) {
    return getKey(PATH_USER_INFO, filter);
  }

  public static final String RIGHTS_MANAGER = "rm";

  public static String getRightsManagerCacheKey(String user) {
    return getKey(RIGHTS_MANAGER, TextUtils.isEmpty(user) ? USER : user);
  }

  public static final String DOCUMENT_ACCESS = "doc-access";

  public static String getUserDocumentAccessKey(String user, String docId) {
    return getKey(DOCUMENT_ACCESS, user, docId);
  }


  public static String getInboxItemsKey(String user, String owner) {
    return getKey(INBOX, user, owner);
  }

  public static String getOutboxItemsKey(String user, String receiver) {
    return getKey(OUTBOX, user, receiver);
  }

  public static String getSharedFromInfoKey(String user) {
    if (TextUtils.isEmpty(user))
      throw new IllegalArgumentException("Username cannot be null");
    return getKey(SHARED, FROM, user);
  }

  public static String getSharedToInfoKey(String user) {
    if (TextUtils.isEmpty(user))
      throw new IllegalArgumentException("Username cannot be null");
    return getKey(SHARED, TO, user);
  }

  /**
   * Unlike the shared-from/to keys there is no check here; an empty circleId is dropped by getKey,
   * giving "cache/shared/to/circle".
   */
  public static String getSharedToCircleInfoKey(String circleId) {

    return getKey(SHARED, TO, CIRCLE, circleId);
  }

  public static String getAllCirclesCacheKey(String companyId) {
    return getKey(CIRCLES, companyId);
  }

  public static String getAdminUserCacheKey(String companyId) {
    if (TextUtils.isEmpty(companyId))
      throw new IllegalArgumentException("companyId cannot be NULL");
    return getKey(USERS, companyId, ADMIN_INFO);
  }

  public static String getAllUsersCacheKey(String companyId) {
    if (TextUtils.isEmpty(companyId))
      throw new IllegalArgumentException("companyId cannot be NULL");
    return getKey(USERS, companyId, ALL_INFO);
  }

  public static String getLicenseKey(Document docToGetKeyFor, String certId) {
    String docKey = getDocumentKey(docToGetKeyFor);
    return docKey + ".license-" + certId;
  }

  public static String getFolderInfoCacheKey(String ownerUserName, String path) {
    Document document = new Document();
    document.setOwner(ownerUserName);
    document.setPath(path);
    String folderKey = getDocumentKey(document);
    folderKey += ".info";
    return folderKey;
  }

  protected static final String EVENT = "event";

  public static String getDocumentEventCacheKey(String docId, Integer pageNo, Integer pageSize) {
    if (TextUtils.isEmpty(docId)) {
      return null;
    }

    if (pageNo == null || pageSize == null) {
      return getKey(EVENT, "document", docId);
    }
    else {
      // The last segment is the inclusive item range: pageNo 20 with pageSize 10 gives "20-29".
      return getKey(EVENT, "document", docId, "" + pageNo + "-" + (pageNo + pageSize - 1));
    }
  }

  public static final String PUBLIC_CERT = "publicCert";

  /**
   * Returns null on empty input instead of throwing, so callers must handle a null key.
   */
  public static String getPublicCertCacheKey(String user) {
    if (TextUtils.isEmpty(user)) {
      return null;
    }
    return getKey(PUBLIC_CERT, user);
  }

  public static final String CERTIFICATE = "certificate";

  public static String getCertificateKey(String certId) {
    if (TextUtils.isEmpty(certId)) {
      return null;
    }
    return getKey(CERTIFICATE, certId);
  }

  public static final String CLOAK_LICENSE = "cloakLic";

  public static String getCloakLicense(String targetId, String docId) {
    if (TextUtils.isEmpty(targetId) || TextUtils.isEmpty(docId)) {
      return null;
    }
    else {
      // Segment order is document first, then target, which is the reverse of the parameter order.
      return getKey(CLOAK_LICENSE, docId, targetId);
    }
  }

  public static String getDocumentItemListKey(String owner, String path) {

    if (TextUtils.isEmpty(owner) || TextUtils.isEmpty(path)) {
      return null;
    }
    else
      return getKey(PATH_DOCUMENT, owner, path) + ITEMS;
  }

}
