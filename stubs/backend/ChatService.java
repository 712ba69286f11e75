// Stand-in for the maker's backend server (can't be had): the chat services (ChatGroupService, ChatUserService, ChatKeyService, ChatMessageService).
package backend;

import static backend.BackendStandIn.fields;
import static backend.BackendStandIn.jsonList;
import static backend.BackendStandIn.jsonMap;
import static backend.BackendStandIn.oneOrMany;
import static backend.BackendStandIn.page;
import static backend.BackendStandIn.result;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A group has an owner, members and a key made with it; only members see the group, its members,
 * its key and its messages. A message is sent to a group, named by the send's category.
 */
final class ChatService {

	private static final class Group {
		String id;
		String name;
		State.User owner;
		String key;
		final Set<State.User> members = new LinkedHashSet<>();
	}

	private final State st;
	private final Map<String, Group> groups = new LinkedHashMap<>();
	private final List<Map<String, Object>> messages = new ArrayList<>();

	ChatService(BackendStandIn b) {
		st = b.state;
		b.route("PUT", "/chat/group", "ChatGroupService.CREATE", this::createGroup, "name");
		b.route("GET", "/chat/group", "ChatGroupService.READ", this::listGroups, "criteria");
		b.route("POST", "/chat/group", "ChatGroupService.UPDATE", this::renameGroup, "id", "name");
		b.route("DELETE", "/chat/group", "ChatGroupService.DELETE", this::removeGroup, "id");
		b.route("POST", "/chat/user", "ChatUserService.UPDATE", c -> membership(c, true), "groupId", "user");
		b.route("DELETE", "/chat/user", "ChatUserService.DELETE", c -> membership(c, false), "groupId", "user");
		b.route("GET", "/chat/user", "ChatUserService.READ", this::listUsers, "criteria");
		b.route("GET", "/chat/key", "ChatKeyService.READ", this::keys, "id", "groupId");
		b.route("PUT", "/chat/message", "ChatMessageService.CREATE", this::send, "category", "messages");
		b.route("GET", "/chat/message", "ChatMessageService.READ", this::listMessages, "criteria");
		b.route("POST", "/chat/message", "ChatMessageService.UPDATE", this::updateStatus, "id", "status");
	}

	private Map<String, Object> createGroup(BackendStandIn.Call c) {
		Group g = new Group();
		g.id = UUID.randomUUID().toString();
		g.name = c.get("name").trim();
		g.owner = c.user();
		g.key = st.hex(32);
		g.members.add(c.user());
		groups.put(g.id, g);
		return result(0, "id", g.id);
	}

	private Map<String, Object> listGroups(BackendStandIn.Call c) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Group g : groups.values()) {
			if (g.members.contains(c.user())) {
				found.add(fields("id", g.id, "name", g.name, "ownerId", g.owner.id));
			}
		}
		return result(0, "info", page(found, jsonMap(c.get("criteria"))), "total", (long) found.size());
	}

	private Map<String, Object> renameGroup(BackendStandIn.Call c) {
		Group g = groups.get(c.get("id"));
		if (g == null || !g.members.contains(c.user())) {
			return result(1701);
		}
		g.name = c.get("name").trim();
		return result(0);
	}

	private Map<String, Object> removeGroup(BackendStandIn.Call c) {
		Group g = groups.get(c.get("id"));
		if (g == null || !g.members.contains(c.user())) {
			return result(1701);
		}
		if (g.owner != c.user()) {
			return result(1010);
		}
		groups.remove(g.id);
		messages.removeIf(m -> g.id.equals(m.get("groupId")));
		return result(0);
	}

	/** Joins or leaves a group: the signed-in user, or the named user when a member adds or removes one. */
	private Map<String, Object> membership(BackendStandIn.Call c, boolean join) {
		Group g = groups.get(c.get("groupId"));
		State.User u = c.get("user") == null ? c.user() : st.user(c.get("user"));
		if (g == null) {
			return result(1701);
		}
		if (u == null) {
			return result(2007);
		}
		if (u != c.user() && !g.members.contains(c.user())) {
			return result(1010);
		}
		if (!join && u == g.owner) {
			return result(1704);
		}
		if (join) {
			g.members.add(u);
		} else {
			g.members.remove(u);
		}
		return result(0);
	}

	/** The members of the group that the criteria's id names. */
	private Map<String, Object> listUsers(BackendStandIn.Call c) {
		Map<String, Object> criteria = jsonMap(c.get("criteria"));
		Group g = groups.get(criteria.get("id"));
		if (g == null || !g.members.contains(c.user())) {
			return result(1701);
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (State.User u : g.members) {
			found.add(fields("id", u.id, "username", u.username, "groupId", g.id));
		}
		return result(0, "info", page(found, criteria), "total", (long) found.size());
	}

	/** The key of the named group, or of each of the user's groups, for the file id given. */
	private Map<String, Object> keys(BackendStandIn.Call c) {
		List<Map<String, Object>> info = new ArrayList<>();
		for (Group g : groups.values()) {
			if (g.members.contains(c.user()) && (c.get("groupId") == null || g.id.equals(c.get("groupId")))) {
				info.add(fields("id", c.get("id") == null ? g.id : c.get("id"), "groupId", g.id, "key", g.key));
			}
		}
		return c.get("groupId") != null && info.isEmpty() ? result(1701) : result(0, "info", info);
	}

	/** Keeps each message in the group; a status for each (1701 when the user is not a member). */
	private Map<String, Object> send(BackendStandIn.Call c) {
		Group g = groups.get(c.get("category"));
		List<Integer> statuses = new ArrayList<>();
		for (Map<String, Object> m : jsonList(c.get("messages"))) {
			if (g == null || !g.members.contains(c.user())) {
				statuses.add(1701);
				continue;
			}
			m.put("id", UUID.randomUUID().toString());
			m.put("groupId", g.id);
			m.put("senderId", c.user().id);
			m.put("status", "SENT");
			m.put("timestamp", st.now());
			messages.add(m);
			statuses.add(0);
		}
		return result(0, "statuses", statuses);
	}

	/** Messages of the user's groups, or of the group that the criteria's id names, oldest first. */
	private Map<String, Object> listMessages(BackendStandIn.Call c) {
		Map<String, Object> criteria = jsonMap(c.get("criteria"));
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> m : messages) {
			Group g = groups.get(m.get("groupId"));
			if (g.members.contains(c.user()) && (criteria.get("id") == null || g.id.equals(criteria.get("id")))) {
				found.add(m);
			}
		}
		return result(0, "info", page(found, criteria), "total", (long) found.size());
	}

	private Map<String, Object> updateStatus(BackendStandIn.Call c) {
		int status = 0;
		for (String id : oneOrMany(c.get("id"))) {
			Map<String, Object> found = null;
			for (Map<String, Object> m : messages) {
				if (m.get("id").equals(id) && groups.get(m.get("groupId")).members.contains(c.user())) {
					found = m;
				}
			}
			if (found == null) {
				status = 1304;
			} else {
				found.put("status", c.get("status"));
			}
		}
		return result(status);
	}
}
