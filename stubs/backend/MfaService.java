// Stand-in for the maker's backend server (can't be had): MfaService (register an authenticator, verify it, remove it).
package backend;

import static backend.BackendStandIn.result;

import java.util.HashMap;
import java.util.Map;

/**
 * Registering gives an otpauth URL with a new secret; the authenticator's code (mfaCode, as the
 * real server would check it against the secret) turns MFA on, so that later logins wait for a code.
 */
final class MfaService {

	private static final String BASE32 = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";

	private final State st;
	/** Secrets registered and not yet verified, by user id. */
	private final Map<String, String> pending = new HashMap<>();

	MfaService(BackendStandIn b) {
		st = b.state;
		b.route("PUT", "/mfa", "MfaService.CREATE", this::register, "type");
		b.route("POST", "/mfa", "MfaService.UPDATE", this::verify, "code");
		b.route("DELETE", "/mfa", "MfaService.DELETE", this::deregister, "user");
	}

	private Map<String, Object> register(BackendStandIn.Call c) {
		if (!"GOOGLE".equals(c.get("type"))) {
			return result(1201);
		}
		if (c.user().mfa) {
			return result(1203);
		}
		StringBuilder secret = new StringBuilder();
		for (int i = 0; i < 16; i++) {
			secret.append(BASE32.charAt(st.random.nextInt(32)));
		}
		pending.put(c.user().id, secret.toString());
		c.user().mfaCode = 100000L + st.random.nextInt(900000);
		return result(0, "otpUrl", "otpauth://totp/" + c.user().username + "?secret=" + secret);
	}

	private Map<String, Object> verify(BackendStandIn.Call c) {
		if (!pending.containsKey(c.user().id)) {
			return result(1206);
		}
		if (!String.valueOf(c.user().mfaCode).equals(c.get("code"))) {
			return result(1202);
		}
		pending.remove(c.user().id);
		c.user().mfa = true;
		return result(0);
	}

	/** Turns MFA off for the signed-in user, or for the user named. */
	private Map<String, Object> deregister(BackendStandIn.Call c) {
		State.User u = c.get("user") == null ? c.user() : st.user(c.get("user"));
		if (u == null) {
			return result(2007);
		}
		if (!u.mfa) {
			return result(1204);
		}
		u.mfa = false;
		return result(0);
	}
}
