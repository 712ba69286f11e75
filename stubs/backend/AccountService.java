// Stand-in for the maker's backend server (can't be had): RegistrationService, VerificationService, PasswordService (reset) and UserService (update).
package backend;

import static backend.BackendStandIn.jsonMap;
import static backend.BackendStandIn.result;

import com.belvivik.security.PasswordUtil;
import com.belvivik.util.StringUtil;

import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

final class AccountService {

	private static final Pattern EMAIL = Pattern.compile("[a-zA-Z0-9._%+:-]+@[a-zA-Z0-9.-]+\\.[a-zA-Z]{2,}");
	/** Registration path segment to the service name a login lists. */
	private static final Map<String, String> SERVICES = Map.of("cloak", "CLOAK", "kryptos", "CG_KRYPTOS");

	private final State st;

	AccountService(BackendStandIn b) {
		st = b.state;
		b.route("POST", "/register/{service}", null, this::register);
		b.route("POST", "/verify/request", null, this::requestCode);
		b.route("POST", "/verify/check", null, this::checkCode);
		b.route("POST", "/password/reset", null, this::resetPassword);
		b.route("POST", "/u/{user}", "UserService.UPDATE", this::update, "info", "profile", "user");
	}

	/**
	 * Signs the user up for the service. Without a password the user is a recipient others named, who
	 * exists with no login until signing up. A sign-up with password waits for its e-mail code. A
	 * user of the KRYPTOS cloud service is the only member of a company of its own.
	 */
	private Map<String, Object> register(BackendStandIn.Call c) {
		String service = SERVICES.get(c.get("service"));
		String name = c.get("username");
		String password = c.get("password");
		if (service == null) {
			return result(8004);
		}
		if (StringUtil.isNullOrEmpty(name)) {
			return result(2006);
		}
		if (!EMAIL.matcher(name).matches()) {
			return result(1023);
		}
		if (!StringUtil.isNullOrEmpty(password) && password.length() < 5) {
			return result(1024);
		}
		State.User u = st.user(name);
		boolean exists = u != null && (u.passwordHash != null || StringUtil.isNullOrEmpty(password));
		if (u == null) {
			u = st.newUser(name);
		}
		u.services.add(service);
		if ("CG_KRYPTOS".equals(service) && u.companyId == null) {
			u.companyId = UUID.randomUUID().toString();
		}
		if (!exists && !StringUtil.isNullOrEmpty(password)) {
			st.setPassword(u, password);
			u.verificationCode = st.digits(6);
			u.receiveUpdates = c.get("receiveUpdates") == null ? null : Boolean.valueOf(c.get("receiveUpdates"));
			for (String field : new String[] {"firstName", "lastName", "phoneNumber", "description"}) {
				if (c.get(field) != null) {
					u.profile.put(field, c.get(field));
				}
			}
		}
		return result(0, "userExists", exists);
	}

	private Map<String, Object> requestCode(BackendStandIn.Call c) {
		State.User u = st.user(c.get("email"));
		if (u == null) {
			return result(2007);
		}
		u.verificationCode = st.digits(6);
		return result(0);
	}

	/** Status 1 for a wrong code. */
	private Map<String, Object> checkCode(BackendStandIn.Call c) {
		State.User u = st.user(c.get("email"));
		if (u == null) {
			return result(2007);
		}
		if (u.verificationCode == null || !u.verificationCode.equals(c.get("code"))) {
			return result(1);
		}
		u.verified = true;
		u.verificationCode = null;
		return result(0);
	}

	/** Mails a temporary password, which the user must change at the next login (RESET_PASS). */
	private Map<String, Object> resetPassword(BackendStandIn.Call c) {
		State.User u = st.user(c.get("username"));
		if (u == null) {
			return result(2007);
		}
		u.temporaryPassword = PasswordUtil.getSimplePassword();
		st.setPassword(u, u.temporaryPassword);
		u.status = "RESET_PASS";
		return result(0);
	}

	/** The signed-in user changes their own password (info.password) and profile fields. */
	private Map<String, Object> update(BackendStandIn.Call c) {
		State.User u = st.userByNameOrId(c.get("user"));
		if (u == null) {
			return result(2007);
		}
		if (u != c.user()) {
			return result(1010);
		}
		Map<String, Object> info = jsonMap(c.get("info"));
		String password = info == null ? null : (String) info.get("password");
		if (!StringUtil.isNullOrEmpty(password)) {
			if (password.length() < 5) {
				return result(1024);
			}
			st.setPassword(u, password);
			u.status = "ACTIVE";
			u.temporaryPassword = null;
		}
		if (info != null && info.get("profile") instanceof Map) {
			mergeProfile(u, (Map<?, ?>) info.get("profile"));
		}
		if (jsonMap(c.get("profile")) != null) {
			mergeProfile(u, jsonMap(c.get("profile")));
		}
		return result(0);
	}

	private static void mergeProfile(State.User u, Map<?, ?> profile) {
		for (Map.Entry<?, ?> e : profile.entrySet()) {
			if (e.getValue() != null && !"id".equals(e.getKey()) && !"userId".equals(e.getKey())
					&& !"initKey".equals(e.getKey())) {
				u.profile.put((String) e.getKey(), e.getValue());
			}
		}
	}
}
