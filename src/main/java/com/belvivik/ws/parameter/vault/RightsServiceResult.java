package com.belvivik.ws.parameter.vault;

import com.belvivik.security.AccessRights;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.ListUtil;
import com.belvivik.ws.data.CircleInfo;
import com.belvivik.ws.data.DocumentInfo;
import com.belvivik.ws.data.DocumentItemInfo;
import com.belvivik.ws.data.FolderInfo;
import com.belvivik.ws.data.ResourceAccessInfo;
import com.belvivik.ws.data.RightsRequestInfo;
import com.belvivik.ws.data.UserInfo;
import com.belvivik.ws.parameter.ServiceResult;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class RightsServiceResult extends ServiceResult {

	/** Result data for creating a rights request. */
	public static class Create extends RightsServiceResult {
		/** The rights request that was created. */
		public RightsRequestInfo req;
	}
	public static class Update extends RightsServiceResult {
		/** The list of update results. */
		public List<Integer> result;
	}

	/** Base class for any read from the service. */
	public static class Read extends RightsServiceResult {
	}
	/** The read result for access to a resource. */
	public static class TargetQuery extends Read {
		/** The map of users that have access. */
		public Map<String, AccessRights> userAccess = new HashMap<String, AccessRights>();
		/** The map of circles that have access. */
		public Map<String, AccessRights> circleAccess = new HashMap<String, AccessRights>();
	}
	/** The read result for user access querying. */
	public static class AccessQuery extends Read {
		/**
		 * The access rights information for every resource access based on the resource and target, target owner and/or circle where applicable.
		 */
		public List<ResourceAccessInfo> access = new LinkedList<ResourceAccessInfo>();
		/**
		 * The folder information for every resource access based on the resource and target, target owner and/or circle were applicable.
		 */
		public List<FolderInfo> folders = new LinkedList<FolderInfo>();
		/**
		 * The document information for every resource access based on the resource and target, target owner and/or circle were applicable.
		 */
		public List<DocumentInfo> docs = new LinkedList<DocumentInfo>();
		/**
		 * The document item information for every resource access based on the resource and target, target owner and/or circle were applicable.
		 */
		public List<DocumentItemInfo> items = new LinkedList<DocumentItemInfo>();
		/**
		 * The user information for every resource access based on the resource and target, target owner and/or circle were applicable.
		 */
		public Map<String, UserInfo> users = new HashMap<String, UserInfo>();
		/**
		 * The circle information for every resource access based on the resource and target, target owner and/or circle were applicable.
		 */
		public Map<String, CircleInfo> circles = new HashMap<String, CircleInfo>();

		/** Merge the records together. */
		public void merge() {
			// Linking happens only for a successful result; with any other status the lists are
			// returned unlinked.
			if(status==0) {
				// The argument is serialized to JSON even when debug logging is off, since Java
				// evaluates it before the call.
				logger.debug("Access query result: {}",JsonUtil.toJsonString(this,true));
				// Built once so each lookup below is by id rather than a list scan.
				Map<String, DocumentInfo> docMap = ListUtil.toIdMap(docs);
				Map<String, FolderInfo> folderMap = ListUtil.toIdMap(folders);
				// Each item is attached to the document whose id matches its documentId and gets
				// its creator's username; items with no matching document or user are left as they
				// are.
				if(items!=null) {
					for(DocumentItemInfo item : items) {
						if(docMap!=null) {
							DocumentInfo doc = docMap.get(item.getDocumentId());
							if(doc!=null) {
								doc.addItem(item);
							}
						}
						if(users!=null) {
							UserInfo creatorInfo = users.get(item.getCreatorId());
							if(creatorInfo!=null) {
								item.setCreator(creatorInfo.getUsername());
							}
						}
					}
				}
				// Setting owner info on docs and on folders needs users; without users both loops
				// are skipped.
				if(docs!=null && users!=null) {
					for(DocumentInfo doc : docs) {
						// An owner id missing from users sets the owner info to null.
						doc.setOwnerInfo(users.get(doc.getOwnerId()));
					}
				}
				if(folders!=null && users!=null) {
					for(FolderInfo folder: folders) {
						folder.setOwnerInfo(users.get(folder.getOwnerId()));
					}
				}
				if(access!=null) {
					for(ResourceAccessInfo info: access) {
						// Links depend on exact type strings: DOCUMENT and FOLDER for resources,
						// USER and CIRCLE for targets. Any other value leaves that link unset.
						if("DOCUMENT".equals(info.getResourceType()) && docMap!=null) {
							info.setDocument(docMap.get(info.getResourceId()));
						} else if("FOLDER".equals(info.getResourceType()) && folderMap!=null) {
							info.setFolder(folderMap.get(info.getResourceId()));
						}
						if("USER".equals(info.getTargetType()) && users!=null) {
							info.setUser(users.get(info.getTargetId()));
							logger.debug("Set user {}=>{}",info.getTargetId(),JsonUtil.toJsonString(info.getUser()));
						} else if("CIRCLE".equals(info.getTargetType()) && circles!=null) {
							info.setCircle(circles.get(info.getTargetId()));
							logger.debug("Set circle {}=>{}",info.getTargetId(),JsonUtil.toJsonString(info.getCircle()));
						}
					}
				}
			}
		}
	}

	/** The outbox query result. */
	public static class ReadOutbox extends AccessQuery {
	}
	/** The inbox query result. */
	public static class ReadInbox extends AccessQuery {
	}
	/** The request query result with rights request information. */
	public static class RequestQuery extends Read {
		/** The list of request from the query. */
		public List<RightsRequestInfo> list;
		/** The total number that match the query. */
		public Long total;
	}

}
