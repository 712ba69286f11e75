// Stand-in for the maker's backend server (can't be had): LicenseService (the vault's document licences: upload, query, sign, revoke).
package backend;

import static backend.BackendStandIn.fields;
import static backend.BackendStandIn.jsonList;
import static backend.BackendStandIn.jsonMap;
import static backend.BackendStandIn.oneOrMany;
import static backend.BackendStandIn.page;
import static backend.BackendStandIn.result;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A licence (License JSON) locks a document item (resourceId) to a recipient certificate; its
 * creator is a certificate too. A user sees the licences to or from a certificate of the user's.
 */
final class LicenseService {

	private final State st;

	LicenseService(BackendStandIn b) {
		st = b.state;
		b.route("PUT", "/license", "LicenseService.CREATE.BATCH", this::batchCreate, "license");
		b.route("PUT", "/license/{itemId}/{certId}", "LicenseService.CREATE", this::create, "itemId", "certId", "license");
		b.route("GET", "/license", "LicenseService.READ", this::query, "criteria");
		b.route("POST", "/license/sign/{licenseId}", "LicenseService.UPDATE.SIGN", this::sign, "licenseId",
				"licenseSignature", "signingCertId");
		b.route("POST", "/license/id/{licenseId}", "LicenseService.UPDATE.BY_ID", this::revoke, "infoOnly", "licenseId");
	}

	/** The user id of the certificate's owner, or null. */
	private Object holder(Object certId) {
		for (Map<String, Object> uc : st.certificates) {
			if (uc.get("id").equals(certId)) {
				return uc.get("userId");
			}
		}
		return null;
	}

	/** 0, 4036 if the item already has a licence for that certificate, or 1010 if not the user's to give. */
	private int add(BackendStandIn.Call c, Map<String, Object> l) {
		if (!c.user().id.equals(holder(l.get("creator")))) {
			return 1010;
		}
		for (Map<String, Object> old : st.vaultLicenses) {
			if (old.get("resourceId").equals(l.get("resourceId")) && old.get("recipient").equals(l.get("recipient"))) {
				return 4036;
			}
		}
		if (l.get("id") == null) {
			l.put("id", UUID.randomUUID().toString());
		}
		st.vaultLicenses.add(l);
		return 0;
	}

	private Map<String, Object> batchCreate(BackendStandIn.Call c) {
		List<Map<String, Object>> licenses = jsonList(c.get("license"));
		if (licenses == null) {
			return result(4038);
		}
		List<Integer> statuses = new ArrayList<>();
		for (Map<String, Object> l : licenses) {
			statuses.add(add(c, l));
		}
		return result(0, "statuses", statuses);
	}

	private Map<String, Object> create(BackendStandIn.Call c) {
		Map<String, Object> l = jsonMap(c.get("license"));
		if (l == null || !c.get("itemId").equals(l.get("resourceId")) || !c.get("certId").equals(l.get("recipient"))) {
			return result(4038);
		}
		int status = add(c, l);
		return result(status, "id", status == 0 ? l.get("id") : null);
	}

	/** By id, item (one or a JSON array), recipient certificate, recipient user or endpoint. */
	private Map<String, Object> query(BackendStandIn.Call c) {
		Map<String, Object> criteria = jsonMap(c.get("criteria"));
		if (criteria == null) {
			return result(1005);
		}
		State.User user = criteria.get("user") == null ? null : st.userByNameOrId((String) criteria.get("user"));
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> l : st.vaultLicenses) {
			if ((c.user().id.equals(holder(l.get("recipient"))) || c.user().id.equals(holder(l.get("creator"))))
					&& (criteria.get("id") == null || criteria.get("id").equals(l.get("id")))
					&& (criteria.get("itemId") == null || oneOrMany((String) criteria.get("itemId")).contains(l.get("resourceId")))
					&& (criteria.get("certId") == null || criteria.get("certId").equals(l.get("recipient")))
					&& (criteria.get("user") == null || (user != null && user.id.equals(holder(l.get("recipient")))))
					&& (criteria.get("endpointId") == null || endpointOf(l.get("recipient")).equals(criteria.get("endpointId")))) {
				found.add(l);
			}
		}
		List<Map<String, Object>> info = new ArrayList<>();
		List<Map<String, Object>> list = page(found, criteria);
		for (Map<String, Object> l : list) {
			info.add(fields("id", l.get("id"), "uuid", l.get("id")));
		}
		return result(0, "info", info, "list", Boolean.TRUE.equals(criteria.get("infoOnly")) ? null : list, "total",
				(long) found.size());
	}

	private Object endpointOf(Object certId) {
		for (Map<String, Object> uc : st.certificates) {
			if (uc.get("id").equals(certId)) {
				return String.valueOf(uc.get("endpointId"));
			}
		}
		return "";
	}

	private Map<String, Object> find(String id) {
		for (Map<String, Object> l : st.vaultLicenses) {
			if (l.get("id").equals(id)) {
				return l;
			}
		}
		return null;
	}

	/** Keeps the signature a certificate of the user's made over the licence. */
	private Map<String, Object> sign(BackendStandIn.Call c) {
		Map<String, Object> l = find(c.get("licenseId"));
		if (l == null) {
			return result(4007);
		}
		if (!c.user().id.equals(holder(c.get("signingCertId")))) {
			return result(1010);
		}
		l.put("licenseSignature", c.get("licenseSignature"));
		l.put("signingCertId", c.get("signingCertId"));
		return result(0);
	}

	/** Its creator takes a licence back. */
	private Map<String, Object> revoke(BackendStandIn.Call c) {
		Map<String, Object> l = find(c.get("licenseId"));
		if (l == null) {
			return result(4007);
		}
		if (!c.user().id.equals(holder(l.get("creator")))) {
			return result(1010);
		}
		st.vaultLicenses.remove(l);
		return result(0);
	}
}
