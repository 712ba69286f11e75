// Stand-in for the maker's backend server (can't be had): MessageService (key requests, answers, status updates) and GcmRegService.
package backend;

import static backend.BackendStandIn.fields;
import static backend.BackendStandIn.jsonMap;
import static backend.BackendStandIn.oneOrMany;
import static backend.BackendStandIn.page;
import static backend.BackendStandIn.result;

import com.belvivik.util.JsonUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * A message is one record seen by both parties, with the viewer's id as its "userId". Senders and
 * recipients come in as usernames and go out as user ids, with a users map to resolve them.
 */
final class MessageService {

	private final State st;

	MessageService(BackendStandIn b) {
		st = b.state;
		b.route("PUT", "/message", "MessageService.CREATE", this::create, "message");
		b.route("GET", "/message", "MessageService.READ", this::list, "criteria");
		b.route("POST", "/message", "MessageService.UPDATE", this::updateStatus, "id", "status");
		b.route("DELETE", "/message", "MessageService.DELETE", this::delete, "id");
		b.route("POST", "/gcmreg", "GcmRegService.UPDATE", c -> gcmRegistration(c, true), "category", "regId");
		b.route("DELETE", "/gcmreg", "GcmRegService.DELETE", c -> gcmRegistration(c, false), "category", "regId");
	}

	/**
	 * Sends a message from the signed-in user. A licence in its params goes to the cache under the
	 * recipient's access code for the document (CloakUtils.getAccessCode), named by params.licenseRef,
	 * and its resource name names the document when the sender left that out.
	 * An answer marks its request RESPONDED: 1304 if the requester withdrew it, 1306 if answered.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> create(BackendStandIn.Call c) {
		Map<String, Object> m = jsonMap(c.get("message"));
		if (m == null) {
			return result(1005);
		}
		State.User recipient = st.user((String) m.get("recipient"));
		if (recipient == null) {
			return result(1302);
		}
		State.Message request = null;
		if (m.get("responseTo") != null) {
			request = find((String) m.get("responseTo"));
			if (request == null || request.deletedBy.contains(request.sender)) {
				return result(1304);
			}
			if (request.recipient != c.user()) {
				return result(1303);
			}
			if ("RESPONDED".equals(request.status)) {
				return result(1306);
			}
		}
		Object params = m.get("params");
		State.Message msg = add((String) m.get("type"), c.user(), recipient,
				params instanceof String ? jsonMap((String) params) : (Map<String, Object>) params, params instanceof String);
		msg.responseTo = (String) m.get("responseTo");
		if (msg.params != null && msg.params.get("license") != null && msg.params.get("documentId") != null) {
			String code = State.accessCode(recipient.username, (String) msg.params.get("documentId"));
			st.cache.put(code, JsonUtil.toJsonString(msg.params.get("license")));
			msg.params.put("licenseRef", code);
			msg.params.putIfAbsent("documentName", ((Map<String, Object>) msg.params.get("license")).get("resourceName"));
		}
		if (request != null) {
			setStatus(request, "RESPONDED", c.user());
		}
		return result(0);
	}

	/**
	 * The signed-in user's messages of the given types after (forward) or before the anchor message,
	 * oldest first going forward and newest first going back.
	 */
	private Map<String, Object> list(BackendStandIn.Call c) {
		Map<String, Object> criteria = jsonMap(c.get("criteria"));
		if (criteria == null) {
			return result(1005);
		}
		State.User me = c.user();
		boolean forward = Boolean.TRUE.equals(criteria.get("forward"));
		List<String> types = criteria.get("type") == null ? null : oneOrMany((String) criteria.get("type"));
		int from = 0;
		int to = st.messages.size();
		if (criteria.get("anchor") != null) {
			State.Message anchor = find((String) criteria.get("anchor"));
			if (anchor == null) {
				return result(1305);
			}
			if (forward) {
				from = st.messages.indexOf(anchor) + 1;
			} else {
				to = st.messages.indexOf(anchor);
			}
		}
		List<State.Message> found = new ArrayList<>();
		for (State.Message msg : st.messages.subList(from, to)) {
			boolean mine = msg.recipient == me || (msg.sender == me && !"STATUS_UPDATE".equals(msg.type));
			if (mine && !msg.deletedBy.contains(me) && (types == null || types.contains(msg.type))) {
				found.add(msg);
			}
		}
		if (!forward) {
			Collections.reverse(found);
		}
		List<Map<String, Object>> messages = new ArrayList<>();
		Map<String, Object> users = new LinkedHashMap<>();
		Map<String, Object> profiles = new LinkedHashMap<>();
		for (State.Message msg : page(found, criteria)) {
			messages.add(fields("id", msg.id, "userId", me.id, "sender", msg.sender.id, "recipient", msg.recipient.id,
					"type", msg.type, "status", msg.status, "responseTo", msg.responseTo, "timestamp", msg.timestamp,
					"params", msg.paramsAsString ? JsonUtil.toJsonString(msg.params) : msg.params));
			for (State.User u : Arrays.asList(me, msg.sender, msg.recipient)) {
				users.put(u.id, fields("id", u.id, "username", u.username));
				profiles.put(u.id, u.profile);
			}
		}
		return result(0, "messages", messages, "users", users, "profiles", profiles, "total", (long) found.size());
	}

	/** Sets the status of one message or a JSON array of them; the other party hears of it. */
	private Map<String, Object> updateStatus(BackendStandIn.Call c) {
		int status = 0;
		for (String id : oneOrMany(c.get("id"))) {
			State.Message msg = find(id);
			if (msg == null || (msg.sender != c.user() && msg.recipient != c.user())) {
				status = 1304;
			} else {
				setStatus(msg, c.get("status"), c.user());
			}
		}
		return result(status);
	}

	/** Removes messages from the signed-in user's view only; a sender's withdrawal is told to the recipient. */
	private Map<String, Object> delete(BackendStandIn.Call c) {
		int status = 0;
		for (String id : oneOrMany(c.get("id"))) {
			State.Message msg = find(id);
			if (msg == null || (msg.sender != c.user() && msg.recipient != c.user())) {
				status = 1304;
			} else {
				msg.deletedBy.add(c.user());
				if (msg.sender == c.user()) {
					setStatus(msg, "DELETED", c.user());
				}
			}
		}
		return result(status);
	}

	private Map<String, Object> gcmRegistration(BackendStandIn.Call c, boolean register) {
		String registration = c.user().id + " " + c.get("category") + " " + c.get("regId");
		if (register) {
			st.gcmRegistrations.add(registration);
		} else {
			st.gcmRegistrations.remove(registration);
		}
		return result(0);
	}

	/** Sets the status and tells the other party with a STATUS_UPDATE {messageId, status}. */
	private void setStatus(State.Message msg, String status, State.User by) {
		msg.status = status;
		add("STATUS_UPDATE", by, by == msg.sender ? msg.recipient : msg.sender,
				fields("messageId", msg.id, "status", status), msg.paramsAsString);
	}

	private State.Message add(String type, State.User sender, State.User recipient, Map<String, Object> params,
			boolean paramsAsString) {
		State.Message msg = new State.Message();
		msg.id = UUID.randomUUID().toString();
		msg.type = type;
		msg.sender = sender;
		msg.recipient = recipient;
		msg.timestamp = st.now();
		msg.params = params;
		msg.paramsAsString = paramsAsString;
		st.messages.add(msg);
		return msg;
	}

	private State.Message find(String id) {
		for (State.Message msg : st.messages) {
			if (msg.id.equals(id)) {
				return msg;
			}
		}
		return null;
	}
}
