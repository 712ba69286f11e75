// Stand-in for the maker's backend server (can't be had): HTTP front on 127.0.0.1, routing, session and signature checks.
package backend;

import com.belvivik.security.CryptoEngine;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.fasterxml.jackson.core.type.TypeReference;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Speaks the protocol of com.belvivik.ws.client: the method and path pick a service, GET/DELETE carry
 * their parameters in the query, PUT/POST in a form body, and every answer is HTTP 200 with a JSON
 * object holding "status". A request that needs a login is checked against its session (1004) and
 * its HMAC signature (1009), rebuilt as ServiceRequest.getAuthString builds it.
 */
public final class BackendStandIn {

	/** Answers a call with the fields of its result. */
	interface Handler {
		Map<String, Object> handle(Call call) throws Exception;
	}

	/** One request: form, query and path parameters in one map, and the session of a signed request. */
	static final class Call {
		final Map<String, String> params;
		final State.Session session;

		Call(Map<String, String> params, State.Session session) {
			this.params = params;
			this.session = session;
		}

		String get(String name) {
			return params.get(name);
		}

		State.User user() {
			return session.user;
		}
	}

	private static final class Route {
		String method;
		String[] path;
		String webServiceId;
		String[] authParams;
		Handler handler;
	}

	private static final String[] BASE_AUTH_PARAMS = {"uid", "sid", "ts", "ver"};

	final State state = new State();
	private final List<Route> routes = new ArrayList<>();
	private HttpServer server;

	private BackendStandIn() {
	}

	/** Starts a stand-in on 127.0.0.1 and a free port. */
	public static BackendStandIn start() {
		BackendStandIn b = new BackendStandIn();
		new LoginService(b);
		new AccountService(b);
		new CertificateService(b);
		new CloakService(b);
		new MessageService(b);
		new EndpointService(b);
		new RootKeyService(b);
		new VaultService(b);
		new LicenseService(b);
		new RightsService(b);
		new ReviewService(b);
		new DocumentEventService(b);
		new ChatService(b);
		new CmpService(b);
		new AdminService(b);
		new MfaService(b);
		try {
			b.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		} catch (IOException e) {
			throw new IllegalStateException("Unable to start the backend stand-in.", e);
		}
		b.server.createContext("/api/", b::exchange);
		b.server.start();
		return b;
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	/** The API root to give ServiceProxyManager.setServiceEndpoint. */
	public String getUrl() {
		return "http://127.0.0.1:" + getPort() + "/api";
	}

	public void stop() {
		server.stop(0);
	}

	/** The code the real server would mail to the address for /verify/check. */
	public String verificationCode(String email) {
		synchronized (state) {
			State.User u = state.user(email);
			return u == null ? null : u.verificationCode;
		}
	}

	/** Whether the user asked at sign-up to receive offers (null: not told). */
	public Boolean receivesUpdates(String email) {
		synchronized (state) {
			return state.user(email).receiveUpdates;
		}
	}

	/** The temporary password the real server would mail after /password/reset. */
	public String temporaryPassword(String username) {
		synchronized (state) {
			State.User u = state.user(username);
			return u == null ? null : u.temporaryPassword;
		}
	}

	/** Turns on multi-factor login for the user: each later login waits for the code from mfaCode. */
	public void enableMfa(String username) {
		synchronized (state) {
			state.user(username).mfa = true;
		}
	}

	/** The code the real server would send for the user's last login with MFA. */
	public Long mfaCode(String username) {
		synchronized (state) {
			State.User u = state.user(username);
			return u == null ? null : u.mfaCode;
		}
	}

	/** The cloak events posted so far, as the clients sent them. */
	public List<Map<String, Object>> events() {
		synchronized (state) {
			return new ArrayList<>(state.events);
		}
	}

	/**
	 * Adds a service. webServiceId null means no login is needed; otherwise it and authParams (after
	 * webServiceId, uid, sid, ts and ver) give the signed string. Path segments "{name}" become
	 * parameters.
	 */
	void route(String method, String path, String webServiceId, Handler handler, String... authParams) {
		Route r = new Route();
		r.method = method;
		r.path = path.substring(1).split("/");
		r.webServiceId = webServiceId;
		r.authParams = authParams;
		r.handler = handler;
		routes.add(r);
	}

	/** A JSON object from pairs of field name and value; null values are left out. */
	static Map<String, Object> fields(Object... fields) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < fields.length; i += 2) {
			if (fields[i + 1] != null) {
				m.put((String) fields[i], fields[i + 1]);
			}
		}
		return m;
	}

	/** A result: the status and the given fields. */
	static Map<String, Object> result(int status, Object... fields) {
		Map<String, Object> m = fields(fields);
		m.put("status", status);
		return m;
	}

	@SuppressWarnings("unchecked")
	static Map<String, Object> jsonMap(String json) {
		return JsonUtil.forJsonString(json, Map.class);
	}

	static List<Map<String, Object>> jsonList(String json) {
		return JsonUtil.forJsonString(json, new TypeReference<List<Map<String, Object>>>() {});
	}

	/** A single value, or the values of a JSON array of strings, as the clients send ids and types. */
	static List<String> oneOrMany(String value) {
		return value.startsWith("[") ? JsonUtil.forJsonString(value, new TypeReference<List<String>>() {})
				: Collections.singletonList(value);
	}

	/** The part of the list that the criteria's offset and limit select. */
	static <T> List<T> page(List<T> all, Map<String, Object> criteria) {
		int offset = criteria.get("offset") == null ? 0 : ((Number) criteria.get("offset")).intValue();
		int limit = criteria.get("limit") == null ? all.size() : ((Number) criteria.get("limit")).intValue();
		return all.subList(Math.min(offset, all.size()), Math.min(all.size(), offset + limit));
	}

	private void exchange(HttpExchange ex) throws IOException {
		byte[] body;
		int code = 200;
		try {
			String query = "GET".equals(ex.getRequestMethod()) || "DELETE".equals(ex.getRequestMethod())
					? ex.getRequestURI().getRawQuery() : new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Map<String, Object> res;
			synchronized (state) {
				res = dispatch(ex.getRequestMethod(), ex.getRequestURI().getPath().substring("/api/".length()), query);
			}
			if (res == null) {
				code = 404;
				body = new byte[0];
			} else {
				body = JsonUtil.toJson(res);
			}
		} catch (Exception e) {
			e.printStackTrace();
			code = 500;
			body = new byte[0];
		}
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
		ex.getResponseHeaders().set("Cache-Control", "no-store");
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	private Map<String, Object> dispatch(String method, String path, String query) throws Exception {
		String[] segments = path.split("/");
		for (Route r : routes) {
			if (!r.method.equals(method) || r.path.length != segments.length) {
				continue;
			}
			Map<String, String> params = new HashMap<>();
			boolean match = true;
			for (int i = 0; i < segments.length && match; i++) {
				if (r.path[i].startsWith("{")) {
					params.put(r.path[i].substring(1, r.path[i].length() - 1), segments[i]);
				} else {
					match = r.path[i].equals(segments[i]);
				}
			}
			if (!match) {
				continue;
			}
			parseForm(query, params);
			State.Session session = null;
			if (r.webServiceId != null) {
				session = state.sessions.get(params.get("sid"));
				if (session == null || !session.user.username.equalsIgnoreCase(params.get("uid"))) {
					return result(1004);
				}
				StringBuilder auth = new StringBuilder(r.webServiceId);
				appendValues(auth, params, BASE_AUTH_PARAMS);
				appendValues(auth, params, r.authParams);
				String sig = CryptoEngine.getInstance().simpleHmac(auth.toString(), StringUtil.getByteArray(session.skey));
				if (!sig.equals(params.get("sig"))) {
					return result(1009);
				}
				if (session.mfaPending && !r.webServiceId.startsWith("LoginService.")) {
					return result(1205);
				}
			}
			return r.handler.handle(new Call(params, session));
		}
		return null;
	}

	private static void appendValues(StringBuilder s, Map<String, String> params, String[] names) {
		for (String n : names) {
			if (params.get(n) != null) {
				s.append(params.get(n));
			}
		}
	}

	private static void parseForm(String form, Map<String, String> params) throws IOException {
		if (form == null) {
			return;
		}
		for (String pair : form.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
	}
}
