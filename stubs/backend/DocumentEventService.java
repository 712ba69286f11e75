// Stand-in for the maker's backend server (can't be had): the EntityService module "documentEvent" (what users did with vault documents).
package backend;

import static backend.BackendStandIn.jsonMap;
import static backend.BackendStandIn.page;
import static backend.BackendStandIn.result;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Events (DocumentEventInfo) are kept as sent, under a new id, and read by those who may read
 * their document, newest first when ordered by date descending.
 */
final class DocumentEventService {

	private final State st;

	DocumentEventService(BackendStandIn b) {
		st = b.state;
		b.route("PUT", "/e/documentEvent", "EntityService.CREATE", this::create, "moduleName", "info");
		b.route("GET", "/e/documentEvent", "EntityService.READ", this::query, "moduleName", "criteria");
	}

	private Map<String, Object> create(BackendStandIn.Call c) {
		Map<String, Object> e = jsonMap(c.get("info"));
		if (e == null) {
			return result(1005);
		}
		e.put("id", UUID.randomUUID().toString());
		st.documentEvents.add(e);
		return result(0, "id", e.get("id"));
	}

	private Map<String, Object> query(BackendStandIn.Call c) {
		Map<String, Object> criteria = jsonMap(c.get("criteria"));
		if (criteria == null) {
			return result(1005);
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> e : st.documentEvents) {
			if ((criteria.get("documentId") == null || criteria.get("documentId").equals(e.get("documentId")))
					&& (VaultService.access(st, c.user(), "DOCUMENT", (String) e.get("documentId")) & 1) != 0) {
				found.add(e);
			}
		}
		if ("date".equals(criteria.get("orderBy"))) {
			found.sort(Comparator.comparing(e -> ((Number) e.get("eventTimeStamp")).longValue()));
			if (Boolean.FALSE.equals(criteria.get("ascending"))) {
				Collections.reverse(found);
			}
		}
		return result(0, "list", page(found, criteria), "total", (long) found.size());
	}
}
