// Stand-in for the maker's backend server (can't be had): DocumentReviewService (signed reviews of document items).
package backend;

import static backend.BackendStandIn.fields;
import static backend.BackendStandIn.jsonMap;
import static backend.BackendStandIn.page;
import static backend.BackendStandIn.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A review is a reader's verdict on a document item, signed with the certificate of the endpoint
 * the reviewer signed in on. Reviews are seen by those who may read the item.
 */
final class ReviewService {

	private final State st;

	ReviewService(BackendStandIn b) {
		st = b.state;
		b.route("PUT", "/review", "DocumentReviewService.CREATE", this::create, "itemId", "status", "review", "signature");
		b.route("GET", "/review", "DocumentReviewService.READ", this::query, "criteria");
		b.route("DELETE", "/review/{reviewId}", "DocumentReviewService.DELETE", this::delete, "reviewId");
	}

	private boolean readable(BackendStandIn.Call c, Object itemId) {
		Map<String, Object> i = st.items.get(itemId);
		return i != null && (VaultService.access(st, c.user(), "DOCUMENT", (String) i.get("documentId")) & 1) != 0;
	}

	private Map<String, Object> create(BackendStandIn.Call c) {
		if (!readable(c, c.get("itemId"))) {
			return result(3007);
		}
		Object certId = null;
		for (Map<String, Object> uc : st.certificates) {
			if (c.session.epid.equals(uc.get("endpointId"))) {
				certId = uc.get("id");
			}
		}
		Map<String, Object> r = fields("id", UUID.randomUUID().toString(), "reviewerId", c.user().id, "itemId",
				c.get("itemId"), "created", st.now(), "signingCertId", certId, "status", c.get("status"), "review",
				c.get("review"), "signature", c.get("signature"));
		st.reviews.add(r);
		return result(0, "info", r);
	}

	/** By id, or all the user may see; with the items and reviewers. */
	private Map<String, Object> query(BackendStandIn.Call c) {
		Map<String, Object> criteria = jsonMap(c.get("criteria"));
		if (criteria == null) {
			return result(1005);
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> r : st.reviews) {
			if ((criteria.get("id") == null || criteria.get("id").equals(r.get("id"))) && readable(c, r.get("itemId"))) {
				found.add(r);
			}
		}
		Map<String, Object> items = new LinkedHashMap<>();
		Map<String, Object> reviewers = new LinkedHashMap<>();
		List<Map<String, Object>> list = page(found, criteria);
		for (Map<String, Object> r : list) {
			items.put((String) r.get("itemId"), st.items.get(r.get("itemId")));
			State.User u = st.userByNameOrId((String) r.get("reviewerId"));
			reviewers.put(u.id, fields("id", u.id, "username", u.username));
		}
		return result(0, "list", list, "items", items, "reviewers", reviewers, "total", (long) found.size());
	}

	/** Reviewers take back their own reviews. */
	private Map<String, Object> delete(BackendStandIn.Call c) {
		for (Map<String, Object> r : st.reviews) {
			if (r.get("id").equals(c.get("reviewId"))) {
				if (!c.user().id.equals(r.get("reviewerId"))) {
					return result(1010);
				}
				st.reviews.remove(r);
				return result(0);
			}
		}
		return result(2003);
	}
}
