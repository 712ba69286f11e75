// Stand-in for the maker's backend server (can't be had): RootKeyService (create and list a company's root keys).
package backend;

import static backend.BackendStandIn.fields;
import static backend.BackendStandIn.jsonMap;
import static backend.BackendStandIn.oneOrMany;
import static backend.BackendStandIn.page;
import static backend.BackendStandIn.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A root key belongs to one company; members of that company add and list them. KRYPTOS
 * endpoints lock their backed-up certificates to the public part.
 */
final class RootKeyService {

	private final State st;

	RootKeyService(BackendStandIn b) {
		st = b.state;
		b.route("PUT", "/rootkey", "RootKeyService.CREATE", this::create, "companyId", "cert", "pubcert");
		b.route("GET", "/rootkey", "RootKeyService.READ", this::query, "criteria");
	}

	/** Keeps the public certificate, and the full one if sent, under the id the client gave (or a new one). */
	private Map<String, Object> create(BackendStandIn.Call c) {
		if (!c.get("companyId").equals(c.user().companyId)) {
			return result(1010);
		}
		Map<String, Object> pubcert = jsonMap(c.get("pubcert"));
		Map<String, Object> cert = jsonMap(c.get("cert"));
		if (pubcert == null) {
			return result(4031);
		}
		String id = pubcert.get("id") != null ? (String) pubcert.get("id") : UUID.randomUUID().toString();
		pubcert.put("id", id);
		if (cert != null) {
			cert.put("id", id);
		}
		st.rootKeys.add(fields("id", id, "companyId", c.get("companyId"), "issuerId", c.user().id, "status", "NEW",
				"pubcert", pubcert, "cert", cert));
		return result(0, "pubcert", pubcert, "cert", cert);
	}

	/** The root keys of the user's company, by status (a JSON array of names) if given. */
	private Map<String, Object> query(BackendStandIn.Call c) {
		Map<String, Object> criteria = jsonMap(c.get("criteria"));
		if (criteria == null) {
			return result(1005);
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> k : st.rootKeys) {
			if (k.get("companyId").equals(c.user().companyId) && k.get("companyId").equals(criteria.get("companyId"))
					&& (criteria.get("status") == null || oneOrMany((String) criteria.get("status")).contains(k.get("status")))) {
				found.add(k);
			}
		}
		List<Map<String, Object>> info = new ArrayList<>();
		List<Object> certificates = new ArrayList<>();
		List<Map<String, Object>> issuers = new ArrayList<>();
		for (Map<String, Object> k : page(found, criteria)) {
			info.add(fields("id", k.get("id"), "issuerId", k.get("issuerId")));
			certificates.add(k.get("pubcert"));
			State.User issuer = st.userByNameOrId((String) k.get("issuerId"));
			issuers.add(fields("id", issuer.id, "username", issuer.username));
		}
		return result(0, "info", info, "certificates", certificates, "issuers", issuers, "total", (long) found.size());
	}
}
