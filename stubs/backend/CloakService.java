// Stand-in for the maker's backend server (can't be had): CloakLicenseService (upload, query), CloakEventService (post) and CacheService (read).
package backend;

import static backend.BackendStandIn.fields;
import static backend.BackendStandIn.jsonList;
import static backend.BackendStandIn.jsonMap;
import static backend.BackendStandIn.page;
import static backend.BackendStandIn.result;

import com.belvivik.util.JsonUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class CloakService {

	private final State st;

	CloakService(BackendStandIn b) {
		st = b.state;
		b.route("PUT", "/clklic", "CloakLicenseService.CREATE", this::uploadLicenses, "license");
		b.route("GET", "/clklic", "CloakLicenseService.READ", this::queryLicenses, "criteria");
		b.route("POST", "/clkevent", "CloakEventService.UPDATE", this::postEvents, "event");
		b.route("GET", "/cache/{accessCode}", null, this::readCache);
	}

	/**
	 * Keeps each licence (one per document and recipient) that the signed-in user created; the
	 * statuses say which were taken (0) and which were not the user's to give (1010).
	 */
	private Map<String, Object> uploadLicenses(BackendStandIn.Call c) {
		List<Map<String, Object>> licenses = jsonList(c.get("license"));
		if (licenses == null) {
			return result(4038);
		}
		List<Integer> statuses = new ArrayList<>();
		for (Map<String, Object> l : licenses) {
			if (!c.user().username.equalsIgnoreCase((String) l.get("creatorUsername"))) {
				statuses.add(1010);
				continue;
			}
			st.licenses.removeIf(old -> key(old).equals(key(l)));
			st.licenses.add(l);
			statuses.add(0);
		}
		return result(0, "statuses", statuses);
	}

	/** Licences given to or by the signed-in user, by recipient and resource (document id). */
	private Map<String, Object> queryLicenses(BackendStandIn.Call c) {
		Map<String, Object> criteria = jsonMap(c.get("criteria"));
		if (criteria == null) {
			return result(1005);
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> l : st.licenses) {
			if ((matches(c.user().username, l.get("recipientUsername")) || matches(c.user().username, l.get("creatorUsername")))
					&& matches(criteria.get("recipient"), l.get("recipientUsername"))
					&& matches(criteria.get("resource"), l.get("resourceId"))) {
				found.add(l);
			}
		}
		List<Map<String, Object>> list = new ArrayList<>();
		for (Map<String, Object> l : page(found, criteria)) {
			State.User owner = st.user((String) l.get("creatorUsername"));
			State.User recipient = st.user((String) l.get("recipientUsername"));
			list.add(fields("data", Boolean.TRUE.equals(criteria.get("infoOnly")) ? null : JsonUtil.toJsonString(l),
					"date", l.get("creation"), "resourceId", l.get("resourceId"), "resourceName", l.get("resourceName"),
					"ownerId", owner == null ? null : owner.id, "recipientId", recipient == null ? null : recipient.id,
					"validFrom", l.get("validFrom"), "expiry", l.get("expiry")));
		}
		return result(0, "list", list, "total", (long) found.size());
	}

	private Map<String, Object> postEvents(BackendStandIn.Call c) {
		List<Map<String, Object>> events = jsonList(c.get("event"));
		if (events == null) {
			return result(1005);
		}
		for (Map<String, Object> e : events) {
			State.User owner = st.user((String) e.get("ownerUsername"));
			State.User recipient = st.user((String) e.get("recipientUsername"));
			e.put("ownerId", owner == null ? null : owner.id);
			e.put("recipientId", recipient == null ? null : recipient.id);
			st.events.add(e);
		}
		return result(0);
	}

	/** An unknown code answers status 0 with no object, which the app takes as "no licence". */
	private Map<String, Object> readCache(BackendStandIn.Call c) {
		return result(0, "object", st.cache.get(c.get("accessCode")));
	}

	private static String key(Map<String, Object> license) {
		return (license.get("resourceId") + " " + license.get("recipientUsername")).toLowerCase(Locale.ENGLISH);
	}

	/** No criterion matches anything; otherwise the values compare without case. */
	private static boolean matches(Object criterion, Object value) {
		return criterion == null || (value != null && criterion.toString().equalsIgnoreCase(value.toString()));
	}
}
