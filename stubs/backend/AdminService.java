// Stand-in for the maker's backend server (can't be had): companies and user events (EntityService), CircleService, SubscriptionService, KeyService (key requests) and DashboardReportService.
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
 * The user who creates a company is its member, and the company gets its root circle. A member
 * sees the company's circles, subscriptions, user events, key requests and reports; a lookup
 * without a company id means the member's own company.
 */
final class AdminService {

	private final State st;
	private final Map<String, Map<String, Object>> companies = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> circles = new LinkedHashMap<>();
	private final List<Map<String, Object>> userEvents = new ArrayList<>();
	private final Map<String, Map<String, Object>> subscriptions = new LinkedHashMap<>();
	private final Map<String, Map<String, Object>> keyRequests = new LinkedHashMap<>();

	AdminService(BackendStandIn b) {
		st = b.state;
		b.route("PUT", "/e/company", "EntityService.CREATE", this::createCompany, "moduleName", "info");
		b.route("GET", "/e/company", "EntityService.READ", this::listCompanies, "moduleName", "criteria");
		b.route("POST", "/e/company/{id}", "EntityService.UPDATE", this::updateCompany, "moduleName", "id", "info");
		b.route("DELETE", "/e/company/{id}", "EntityService.DELETE", this::deleteCompany, "moduleName", "id");
		b.route("PUT", "/e/userEvent", "EntityService.CREATE", this::createUserEvent, "moduleName", "info");
		b.route("GET", "/e/userEvent", "EntityService.READ", this::listUserEvents, "moduleName", "criteria");
		b.route("PUT", "/circle", "CircleService.CREATE", this::createCircle, "info");
		b.route("GET", "/circle", "CircleService.READ", this::listCircles, "id", "name", "user", "role", "companyId",
				"parentCircleId", "circleStatus", "circleType", "registered", "orderBy", "ascending", "offset", "limit");
		b.route("POST", "/circle/{circleId}", "CircleService.UPDATE", this::updateCircle, "circleId", "info");
		b.route("DELETE", "/circle/{circleId}", "CircleService.DELETE", this::deleteCircle, "circleId");
		b.route("GET", "/subscription/services", "SubscriptionService.READ.SERVICES", this::listServices);
		b.route("PUT", "/subscription", "SubscriptionService.CREATE", this::subscribe, "customerType", "customerId",
				"serviceId", "validFrom", "expiry", "serviceLicense");
		b.route("POST", "/subscription", "SubscriptionService.UPDATE", this::updateSubscription, "customerType",
				"subscriptionId", "status", "validFrom", "expiry", "serviceLicense");
		b.route("GET", "/subscription", "SubscriptionService.READ", this::listSubscriptions, "criteria");
		b.route("PUT", "/key/request", "KeyService.CREATE.REQUEST", this::requestKey, "type", "params");
		b.route("GET", "/key/request", "KeyService.READ.REQUEST", this::listKeyRequests, "criteria");
		b.route("POST", "/key/request/{keyRequestId}", "KeyService.UPDATE.REQUEST", this::updateKeyRequest,
				"keyRequestId", "status", "reference");
		b.route("GET", "/report/{reportType}", "DashboardReportService.READ", this::report, "reportType", "params",
				"offset", "limit");
	}

	private String companyOf(State.User u) {
		return u.companyId;
	}

	private Map<String, Object> createCompany(BackendStandIn.Call c) {
		String id = UUID.randomUUID().toString();
		Map<String, Object> company = fields("id", id, "name", jsonMap(c.get("info")).get("name"));
		companies.put(id, company);
		c.user().companyId = id;
		String root = UUID.randomUUID().toString();
		circles.put(root, fields("id", root, "name", company.get("name"), "type", "COMPANY_ROOT", "status", "ENABLED",
				"companyId", id));
		return result(0, "id", id);
	}

	private Map<String, Object> listCompanies(BackendStandIn.Call c) {
		List<Map<String, Object>> found = new ArrayList<>();
		if (companies.containsKey(companyOf(c.user()))) {
			found.add(companies.get(companyOf(c.user())));
		}
		return result(0, "list", page(found, jsonMap(c.get("criteria"))), "total", (long) found.size());
	}

	private Map<String, Object> updateCompany(BackendStandIn.Call c) {
		if (!c.get("id").equals(companyOf(c.user()))) {
			return result(2004);
		}
		companies.get(c.get("id")).put("name", jsonMap(c.get("info")).get("name"));
		return result(0);
	}

	/** Removes the company with its circles; its members have no company after. */
	private Map<String, Object> deleteCompany(BackendStandIn.Call c) {
		String id = c.get("id");
		if (!id.equals(companyOf(c.user()))) {
			return result(2004);
		}
		companies.remove(id);
		circles.values().removeIf(circle -> id.equals(circle.get("companyId")));
		for (State.User u : st.users.values()) {
			if (id.equals(u.companyId)) {
				u.companyId = null;
			}
		}
		return result(0);
	}

	/** Logs an event of the signed-in user, at the time given or now. */
	private Map<String, Object> createUserEvent(BackendStandIn.Call c) {
		Map<String, Object> e = jsonMap(c.get("info"));
		e.put("id", UUID.randomUUID().toString());
		e.put("userId", c.user().id);
		e.put("username", c.user().username);
		e.put("companyId", companyOf(c.user()));
		e.putIfAbsent("eventTimeStamp", st.now());
		userEvents.add(e);
		return result(0, "id", e.get("id"));
	}

	/** Events of the user's company, or of the user alone without one. */
	private Map<String, Object> listUserEvents(BackendStandIn.Call c) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> e : userEvents) {
			if (companyOf(c.user()) == null ? c.user().id.equals(e.get("userId")) : companyOf(c.user()).equals(e.get("companyId"))) {
				found.add(e);
			}
		}
		return result(0, "list", page(found, jsonMap(c.get("criteria"))), "total", (long) found.size());
	}

	/** A circle under a parent of the user's company (its root when no parent is named). */
	private Map<String, Object> createCircle(BackendStandIn.Call c) {
		Map<String, Object> info = jsonMap(c.get("info"));
		Map<String, Object> parent = circles.get(info.get("parentCircleId"));
		String company = parent != null ? (String) parent.get("companyId") : (String) info.get("companyId");
		if (company == null || !company.equals(companyOf(c.user()))) {
			return result(2009);
		}
		if ("COMPANY_ROOT".equals(info.get("type")) || "SYSTEM_ROOT".equals(info.get("type"))) {
			return result(3008);
		}
		if (parent == null) {
			for (Map<String, Object> circle : circles.values()) {
				if (company.equals(circle.get("companyId")) && "COMPANY_ROOT".equals(circle.get("type"))) {
					parent = circle;
				}
			}
		}
		String id = UUID.randomUUID().toString();
		circles.put(id, fields("id", id, "name", info.get("name"), "type", info.get("type"), "status", info.get("status"),
				"companyId", company, "parentCircleId", parent.get("id")));
		return result(0, "circleId", id);
	}

	private Map<String, Object> listCircles(BackendStandIn.Call c) {
		String company = c.get("companyId") != null ? c.get("companyId") : companyOf(c.user());
		List<Map<String, Object>> found = new ArrayList<>();
		Map<String, Object> parents = new LinkedHashMap<>();
		for (Map<String, Object> circle : circles.values()) {
			if (company != null && company.equals(companyOf(c.user())) && company.equals(circle.get("companyId"))
					&& matches(c, circle, "id", "name", "parentCircleId", "circleStatus:status", "circleType:type")) {
				found.add(circle);
				if (circle.get("parentCircleId") != null) {
					parents.put((String) circle.get("parentCircleId"), circles.get(circle.get("parentCircleId")));
				}
			}
		}
		return result(0, "list", page(found, paging(c)), "parentCircles", parents, "companies",
				company == null || !companies.containsKey(company) ? null : Map.of(company, companies.get(company)),
				"total", (long) found.size());
	}

	/** Whether each given query parameter ("param" or "param:field") equals the circle's field. */
	private static boolean matches(BackendStandIn.Call c, Map<String, Object> circle, String... names) {
		for (String name : names) {
			String[] pair = (name + ":" + name).split(":");
			if (c.get(pair[0]) != null && !c.get(pair[0]).equals(circle.get(pair[1]))) {
				return false;
			}
		}
		return true;
	}

	private Map<String, Object> updateCircle(BackendStandIn.Call c) {
		Map<String, Object> circle = circles.get(c.get("circleId"));
		if (circle == null || !circle.get("companyId").equals(companyOf(c.user()))) {
			return result(2012);
		}
		Map<String, Object> info = jsonMap(c.get("info"));
		for (String field : new String[] {"name", "status", "parentCircleId"}) {
			if (info.get(field) != null) {
				circle.put(field, info.get(field));
			}
		}
		return result(0);
	}

	/** Removes a circle that has no circles under it; the root stays with its company. */
	private Map<String, Object> deleteCircle(BackendStandIn.Call c) {
		Map<String, Object> circle = circles.get(c.get("circleId"));
		if (circle == null || !circle.get("companyId").equals(companyOf(c.user()))) {
			return result(2012);
		}
		if ("COMPANY_ROOT".equals(circle.get("type"))) {
			return result(1010);
		}
		for (Map<String, Object> other : circles.values()) {
			if (circle.get("id").equals(other.get("parentCircleId"))) {
				return result(2013);
			}
		}
		circles.remove(c.get("circleId"));
		return result(0);
	}

	/** The services users hold, which are the ones this server offers. */
	private Map<String, Object> services() {
		Map<String, Object> services = new LinkedHashMap<>();
		for (State.User u : st.users.values()) {
			for (String s : u.services) {
				services.put(s, fields("id", s, "name", s));
			}
		}
		return services;
	}

	private Map<String, Object> listServices(BackendStandIn.Call c) {
		return result(0, "services", new ArrayList<>(services().values()));
	}

	/** The customer: the signed-in user for USER, the user's company for COMPANY. */
	private String customer(BackendStandIn.Call c, String customerType) {
		return "USER".equals(customerType) ? c.user().id : "COMPANY".equals(customerType) ? companyOf(c.user()) : null;
	}

	/** A subscription waits (PENDING) until it is approved with an update to ACTIVE. */
	private Map<String, Object> subscribe(BackendStandIn.Call c) {
		if (!c.get("customerId").equals(customer(c, c.get("customerType")))) {
			return result(8003);
		}
		if (!services().containsKey(c.get("serviceId"))) {
			return result(8005);
		}
		String id = UUID.randomUUID().toString();
		Map<String, Object> sub = fields("id", id, "customerType", c.get("customerType"), "serviceId", c.get("serviceId"),
				"creatorId", c.user().id, "status", "PENDING", "requested", st.now());
		sub.put("USER".equals(c.get("customerType")) ? "userId" : "companyId", c.get("customerId"));
		subscriptions.put(id, sub);
		setTerms(c, sub);
		return result(0, "id", id, "subscriptionStatus", "PENDING");
	}

	private void setTerms(BackendStandIn.Call c, Map<String, Object> sub) {
		for (String field : new String[] {"validFrom", "expiry"}) {
			if (c.get(field) != null) {
				sub.put(field, Long.valueOf(c.get(field)));
			}
		}
		if (c.get("serviceLicense") != null) {
			sub.put("serviceLicense", jsonMap(c.get("serviceLicense")));
		}
	}

	private Map<String, Object> updateSubscription(BackendStandIn.Call c) {
		Map<String, Object> sub = subscriptions.get(c.get("subscriptionId"));
		String customer = customer(c, c.get("customerType"));
		if (sub == null || customer == null || !customer.equals(sub.getOrDefault("userId", sub.get("companyId")))) {
			return result(8007);
		}
		if (c.get("status") != null) {
			sub.put("status", c.get("status"));
			if ("ACTIVE".equals(c.get("status"))) {
				sub.put("approverId", c.user().id);
				sub.put("approved", st.now());
			}
		}
		setTerms(c, sub);
		return result(0);
	}

	/** The subscriptions of the customer the criteria's customerType names, with the services, companies and users they refer to. */
	private Map<String, Object> listSubscriptions(BackendStandIn.Call c) {
		Map<String, Object> criteria = c.get("criteria") == null ? null : jsonMap(c.get("criteria"));
		String type = criteria == null ? null : (String) criteria.get("customerType");
		String customer = customer(c, type);
		if (customer == null) {
			return result(8001);
		}
		List<Map<String, Object>> found = new ArrayList<>();
		Map<String, Object> users = new LinkedHashMap<>();
		for (Map<String, Object> sub : subscriptions.values()) {
			if (customer.equals(sub.getOrDefault("userId", sub.get("companyId")))) {
				found.add(sub);
				for (String userId : new String[] {(String) sub.get("creatorId"), (String) sub.get("approverId")}) {
					State.User u = st.userByNameOrId(userId);
					if (u != null) {
						users.put(u.id, fields("id", u.id, "username", u.username));
					}
				}
			}
		}
		Map<String, Object> companyMap = "COMPANY".equals(type) ? Map.of(customer, companies.get(customer)) : Map.of();
		return result(0, "USER".equals(type) ? "userSubscriptions" : "companySubscriptions", page(found, criteria),
				"services", services(), "companies", companyMap, "users", users, "total", (long) found.size());
	}

	private Map<String, Object> requestKey(BackendStandIn.Call c) {
		Map<String, Object> params = jsonMap(c.get("params"));
		String id = UUID.randomUUID().toString();
		keyRequests.put(id, fields("id", id, "type", c.get("type"), "requestorId", c.user().id, "params", params,
				"clientIp", params.get("clientIp"), "requested", st.now(), "status", "PENDING", "companyId",
				companyOf(c.user())));
		return result(0, "id", id);
	}

	/** A request is seen by its requestor, the user it names and the members of the requestor's company. */
	private boolean sees(State.User u, Map<String, Object> request) {
		return u.id.equals(request.get("requestorId")) || u.username.equalsIgnoreCase((String) ((Map<?, ?>) request.get("params")).get("user"))
				|| (request.get("companyId") != null && request.get("companyId").equals(companyOf(u)));
	}

	private Map<String, Object> listKeyRequests(BackendStandIn.Call c) {
		List<Map<String, Object>> found = new ArrayList<>();
		Map<String, Object> users = new LinkedHashMap<>();
		Map<String, Object> profiles = new LinkedHashMap<>();
		for (Map<String, Object> request : keyRequests.values()) {
			if (sees(c.user(), request)) {
				found.add(request);
				for (String userId : new String[] {(String) request.get("requestorId"), (String) request.get("responderId")}) {
					State.User u = st.userByNameOrId(userId);
					if (u != null) {
						users.put(u.id, fields("id", u.id, "username", u.username));
						profiles.put(u.id, u.profile);
					}
				}
			}
		}
		return result(0, "list", page(found, jsonMap(c.get("criteria"))), "users", users, "profiles", profiles,
				"total", (long) found.size());
	}

	/** The requestor may cancel a pending request; someone else answers it (RESPONDED) or rejects it. */
	private Map<String, Object> updateKeyRequest(BackendStandIn.Call c) {
		Map<String, Object> request = keyRequests.get(c.get("keyRequestId"));
		if (request == null || !sees(c.user(), request)) {
			return result(4039);
		}
		if (!"PENDING".equals(request.get("status"))) {
			return result(4040);
		}
		if ("CANCELLED".equals(c.get("status")) != c.user().id.equals(request.get("requestorId"))) {
			return result(1010);
		}
		request.put("status", c.get("status"));
		request.put("reference", c.get("reference"));
		if (!"CANCELLED".equals(c.get("status"))) {
			request.put("responderId", c.user().id);
			request.put("responded", st.now());
		}
		return result(0);
	}

	/**
	 * Computes a report of the member's company from what is kept here. "tul" (top user logins)
	 * counts the LOGIN user events from start to end by user, most first.
	 */
	private Map<String, Object> report(BackendStandIn.Call c) {
		Map<String, Object> params = jsonMap(c.get("params"));
		if (params.get("companyId") == null || !params.get("companyId").equals(companyOf(c.user()))) {
			return result(2004);
		}
		if (!"tul".equals(c.get("reportType"))) {
			return result(1005);
		}
		long start = ((Number) params.get("start")).longValue();
		long end = ((Number) params.get("end")).longValue();
		Map<String, Map<String, Object>> byUser = new LinkedHashMap<>();
		for (Map<String, Object> e : userEvents) {
			long time = ((Number) e.get("eventTimeStamp")).longValue();
			if ("LOGIN".equals(e.get("eventType")) && params.get("companyId").equals(e.get("companyId"))
					&& time >= start && time <= end) {
				byUser.computeIfAbsent((String) e.get("userId"),
						id -> fields("noOfLogins", 0L, "userId", id, "userName", e.get("username")))
						.merge("noOfLogins", 1L, (a, n) -> (Long) a + 1);
			}
		}
		List<Map<String, Object>> list = new ArrayList<>(byUser.values());
		list.sort((x, y) -> Long.compare((Long) y.get("noOfLogins"), (Long) x.get("noOfLogins")));
		return result(0, "list", page(list, paging(c)));
	}

	/** Offset and limit sent as parameters of their own, as criteria for page. */
	private static Map<String, Object> paging(BackendStandIn.Call c) {
		return fields("offset", c.get("offset") == null ? null : Integer.valueOf(c.get("offset")),
				"limit", c.get("limit") == null ? null : Integer.valueOf(c.get("limit")));
	}
}
