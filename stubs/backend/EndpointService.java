// Stand-in for the maker's backend server (can't be had): EndpointService (register, list, update, revoke the user's KRYPTOS endpoints).
package backend;

import static backend.BackendStandIn.fields;
import static backend.BackendStandIn.jsonMap;
import static backend.BackendStandIn.oneOrMany;
import static backend.BackendStandIn.page;
import static backend.BackendStandIn.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * An endpoint is a device of one user, known by the key it signs its logins with (LoginService).
 * It is ENABLED from its registration until revoked (TERMINATED).
 */
final class EndpointService {

	private static final String[] FIELDS = {"circle", "type", "key", "assetTag", "validFrom", "expiry", "description"};
	private static final String[] INFO = {"circleId", "endpointType", "endpointKey", "assetTag", "validFrom", "expiry", "description"};

	private final State st;

	EndpointService(BackendStandIn b) {
		st = b.state;
		b.route("PUT", "/ep", "EndpointService.CREATE", this::create, "circle", "assetTag", "key", "type", "validFrom",
				"expiry", "description");
		b.route("GET", "/ep", "EndpointService.READ", this::query, "criteria");
		b.route("POST", "/ep/{id}", "EndpointService.UPDATE", this::update, "circle", "assetTag", "key", "type",
				"validFrom", "expiry", "description", "id", "status");
		b.route("DELETE", "/ep", "EndpointService.DELETE", this::revoke, "list");
	}

	private Map<String, Object> create(BackendStandIn.Call c) {
		Map<String, Object> ep = fields("id", UUID.randomUUID().toString(), "userId", c.user().id, "status", "ENABLED",
				"registration", st.now());
		set(ep, c);
		st.endpoints.put((String) ep.get("id"), ep);
		return result(0, "id", ep.get("id"), "epstatus", ep.get("status"));
	}

	/** The signed-in user's endpoints (by id, or all), each with its latest certificate. */
	private Map<String, Object> query(BackendStandIn.Call c) {
		Map<String, Object> criteria = jsonMap(c.get("criteria"));
		if (criteria == null) {
			return result(1005);
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> ep : st.endpoints.values()) {
			if (c.user().id.equals(ep.get("userId")) && (criteria.get("id") == null || criteria.get("id").equals(ep.get("id")))) {
				found.add(ep);
			}
		}
		List<Map<String, Object>> list = new ArrayList<>();
		Map<String, Object> certs = new LinkedHashMap<>();
		for (Map<String, Object> ep : page(found, criteria)) {
			Map<String, Object> info = new LinkedHashMap<>(ep);
			info.remove("userId");
			list.add(info);
			for (Map<String, Object> uc : st.certificates) {
				if (ep.get("id").equals(uc.get("endpointId"))) {
					certs.put((String) ep.get("id"), fields("id", uc.get("id"), "userId", uc.get("userId"),
							"status", uc.get("status"), "publicKey", uc.get("publicKey")));
				}
			}
		}
		return result(0, "list", list, "certs", certs, "total", (long) found.size());
	}

	private Map<String, Object> update(BackendStandIn.Call c) {
		Map<String, Object> ep = st.endpoints.get(c.get("id"));
		if (ep == null || !c.user().id.equals(ep.get("userId"))) {
			return result(7001);
		}
		set(ep, c);
		if (c.get("status") != null) {
			ep.put("status", c.get("status"));
		}
		return result(0);
	}

	/** One status per id: 0, or 7001 for an endpoint that is not the user's. */
	private Map<String, Object> revoke(BackendStandIn.Call c) {
		List<Integer> results = new ArrayList<>();
		for (String id : oneOrMany(c.get("list"))) {
			Map<String, Object> ep = st.endpoints.get(id);
			boolean own = ep != null && c.user().id.equals(ep.get("userId"));
			if (own) {
				ep.put("status", "TERMINATED");
			}
			results.add(own ? 0 : 7001);
		}
		return result(0, "results", results);
	}

	/** The sent fields under their EndpointInfo names; dates of 0 are no dates. */
	private static void set(Map<String, Object> ep, BackendStandIn.Call c) {
		for (int i = 0; i < FIELDS.length; i++) {
			String v = c.get(FIELDS[i]);
			if (v != null) {
				ep.put(INFO[i], INFO[i].equals("validFrom") || INFO[i].equals("expiry")
						? ("0".equals(v) ? null : Long.valueOf(v)) : v);
			}
		}
	}
}
