// Stand-in for the maker's backend server (can't be had): RightsService (requests for rights on vault folders and documents, their approval, and the access they grant).
package backend;

import static backend.BackendStandIn.fields;
import static backend.BackendStandIn.oneOrMany;
import static backend.BackendStandIn.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A request asks rights on a resource for a target (a user, named by username or id, or a
 * circle). The resource's owner approves or rejects it; an approved request is an access entry
 * (VaultService.access reads them). Access answers carry the resources, their items and the
 * users they name.
 */
final class RightsService {

	private final State st;

	RightsService(BackendStandIn b) {
		st = b.state;
		b.route("PUT", "/rights", "RightsService.CREATE", this::create, "resourceType", "resourceId", "targetType",
				"targetId", "rights", "reason", "validFrom", "expiry");
		b.route("POST", "/rights", "RightsService.UPDATE", this::update, "list", "status");
		b.route("GET", "/rights/target/{resourceType}/{resourceId}", "RightsService.READ.TARGET_QUERY", this::targets,
				"resourceType", "resourceId");
		b.route("GET", "/rights/access", "RightsService.READ.ACCESS_QUERY", this::access, "resourceType", "resourceId",
				"targetType", "targetId", "resourceOwner", "resourceCircle");
		b.route("GET", "/rights/inbox", "RightsService.READ.INBOX", this::inbox, "resourceOwner", "includeAllItems");
		b.route("GET", "/rights/outbox", "RightsService.READ.OUTBOX", this::outbox, "targetId", "includeAllItems");
	}

	private Map<String, Object> resource(Object type, Object id) {
		return "DOCUMENT".equals(type) ? st.documents.get(id) : "FOLDER".equals(type) ? st.folders.get(id) : null;
	}

	/** Asks for rights; one who may share the resource asks. */
	private Map<String, Object> create(BackendStandIn.Call c) {
		Map<String, Object> r = resource(c.get("resourceType"), c.get("resourceId"));
		if (r == null) {
			return result(4010);
		}
		if ((VaultService.access(st, c.user(), c.get("resourceType"), c.get("resourceId")) & 8) == 0) {
			return result(1010);
		}
		State.User target = st.userByNameOrId(c.get("targetId"));
		if ("USER".equals(c.get("targetType")) && target == null) {
			return result(4012);
		}
		Map<String, Object> q = fields("id", UUID.randomUUID().toString(), "requestorId", c.user().id,
				"ownerId", r.get("ownerId"), "resourceType", c.get("resourceType"), "resourceId", c.get("resourceId"),
				"targetType", c.get("targetType"), "targetId", target != null ? target.id : c.get("targetId"),
				"rights", Integer.valueOf(c.get("rights")), "reason", c.get("reason"), "status", "PENDING",
				"requested", st.now(), "validFrom", c.get("validFrom") == null ? null : Long.valueOf(c.get("validFrom")),
				"expiry", c.get("expiry") == null ? null : Long.valueOf(c.get("expiry")));
		st.rightsRequests.put((String) q.get("id"), q);
		return result(0, "req", q);
	}

	/** The resource's owner decides each pending request: 0, 1010 (not the owner) or 4015 (not pending). */
	private Map<String, Object> update(BackendStandIn.Call c) {
		List<Integer> results = new ArrayList<>();
		for (String id : oneOrMany(c.get("list"))) {
			Map<String, Object> q = st.rightsRequests.get(id);
			int r = q == null || !"PENDING".equals(q.get("status")) ? 4015 : !c.user().id.equals(q.get("ownerId")) ? 1010 : 0;
			if (r == 0) {
				q.putAll(fields("status", c.get("status"), "approverId", c.user().id, "approved", st.now()));
			}
			results.add(r);
		}
		return result(0, "result", results);
	}

	/** Who has which rights on the resource, through it or a folder above it. */
	private Map<String, Object> targets(BackendStandIn.Call c) {
		Map<String, Object> r = resource(c.get("resourceType"), c.get("resourceId"));
		if (r == null) {
			return result(4010);
		}
		if (VaultService.access(st, c.user(), c.get("resourceType"), c.get("resourceId")) == 0) {
			return result(1010);
		}
		Map<String, Object> users = new LinkedHashMap<>();
		Map<String, Object> circles = new LinkedHashMap<>();
		Object type = c.get("resourceType");
		for (Object id = c.get("resourceId"); id != null; type = "FOLDER") {
			for (Map<String, Object> q : approved()) {
				if (type.equals(q.get("resourceType")) && id.equals(q.get("resourceId"))) {
					Map<String, Object> m = "USER".equals(q.get("targetType")) ? users : circles;
					String key = "USER".equals(q.get("targetType")) ? st.userByNameOrId((String) q.get("targetId")).username
							: (String) q.get("targetId");
					m.put(key, (Integer) q.get("rights") | (m.containsKey(key) ? (Integer) m.get(key) : 0));
				}
			}
			id = resource(type, id).get("DOCUMENT".equals(type) ? "folderId" : "parent");
		}
		return result(0, "userAccess", users, "circleAccess", circles);
	}

	private List<Map<String, Object>> approved() {
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> q : st.rightsRequests.values()) {
			if ("APPROVED".equals(q.get("status")) && resource(q.get("resourceType"), q.get("resourceId")) != null) {
				list.add(q);
			}
		}
		return list;
	}

	private static boolean matches(BackendStandIn.Call c, String name, Object value) {
		return c.get(name) == null || c.get(name).equals(value);
	}

	/** Approved access the user owns or holds, by resource, target, owner (username) or circle. */
	private Map<String, Object> access(BackendStandIn.Call c) {
		State.User owner = c.get("resourceOwner") == null ? null : st.userByNameOrId(c.get("resourceOwner"));
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> q : approved()) {
			if ((c.user().id.equals(q.get("ownerId")) || c.user().id.equals(q.get("targetId")))
					&& matches(c, "resourceType", q.get("resourceType")) && matches(c, "resourceId", q.get("resourceId"))
					&& matches(c, "targetType", q.get("targetType")) && matches(c, "targetId", q.get("targetId"))
					&& (c.get("resourceOwner") == null || (owner != null && owner.id.equals(q.get("ownerId"))))
					&& (c.get("resourceCircle") == null || ("CIRCLE".equals(q.get("targetType")) && matches(c, "resourceCircle", q.get("targetId"))))) {
				found.add(q);
			}
		}
		return accessResult(found);
	}

	/** What others gave the user, by the resources' owner (username) if given. */
	private Map<String, Object> inbox(BackendStandIn.Call c) {
		State.User owner = c.get("resourceOwner") == null ? null : st.userByNameOrId(c.get("resourceOwner"));
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> q : approved()) {
			if ("USER".equals(q.get("targetType")) && c.user().id.equals(q.get("targetId"))
					&& (c.get("resourceOwner") == null || (owner != null && owner.id.equals(q.get("ownerId"))))) {
				found.add(q);
			}
		}
		return accessResult(found);
	}

	/** What the user gave others, to one target if given. */
	private Map<String, Object> outbox(BackendStandIn.Call c) {
		State.User target = c.get("targetId") == null ? null : st.userByNameOrId(c.get("targetId"));
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> q : approved()) {
			if (c.user().id.equals(q.get("ownerId")) && (c.get("targetId") == null
					|| c.get("targetId").equals(q.get("targetId")) || (target != null && target.id.equals(q.get("targetId"))))) {
				found.add(q);
			}
		}
		return accessResult(found);
	}

	/** The access entries with the documents, folders, items and users they name. */
	private Map<String, Object> accessResult(List<Map<String, Object>> grants) {
		List<Map<String, Object>> access = new ArrayList<>();
		Map<Object, Object> docs = new LinkedHashMap<>();
		Map<Object, Object> folders = new LinkedHashMap<>();
		List<Object> items = new ArrayList<>();
		Map<String, Object> users = new LinkedHashMap<>();
		for (Map<String, Object> q : grants) {
			access.add(fields("id", q.get("id"), "resourceType", q.get("resourceType"), "resourceId", q.get("resourceId"),
					"targetType", q.get("targetType"), "targetId", q.get("targetId"), "access", q.get("rights"),
					"rightsRequestId", q.get("id")));
			Map<String, Object> r = resource(q.get("resourceType"), q.get("resourceId"));
			("DOCUMENT".equals(q.get("resourceType")) ? docs : folders).put(r.get("id"), r);
			for (Object id : new Object[] {q.get("ownerId"), q.get("targetId")}) {
				State.User u = st.userByNameOrId((String) id);
				if (u != null) {
					users.put(u.id, fields("id", u.id, "username", u.username));
				}
			}
		}
		for (Map<String, Object> i : st.items.values()) {
			if (docs.containsKey(i.get("documentId")) && i.get("size") != null) {
				items.add(i);
			}
		}
		return result(0, "access", access, "docs", new ArrayList<>(docs.values()), "folders",
				new ArrayList<>(folders.values()), "items", items, "users", users, "circles", new LinkedHashMap<>());
	}
}
