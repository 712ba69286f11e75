// Stand-in for the maker's backend server (can't be had): LoginService (time and salt, login, renew with MFA, logout), OAuth and gateway (CMP) login.
package backend;

import static backend.BackendStandIn.result;

import com.belvivik.security.CryptoEngine;
import com.belvivik.security.PasswordUtil;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.cmp.params.CmpAuthRequest;

import java.util.LinkedHashMap;
import java.util.Map;

final class LoginService {

	private final State st;

	LoginService(BackendStandIn b) {
		st = b.state;
		b.route("GET", "/login/{uid}", null, this::time);
		b.route("PUT", "/login/{uid}", null, this::login);
		b.route("POST", "/login/{uid}", "LoginService.UPDATE", this::renew, "mfaCode");
		b.route("DELETE", "/login/{uid}", "LoginService.DELETE", this::logout);
		b.route("PUT", "/sso/oauth", null, this::oauthLogin);
		b.route("POST", "/cmp/auth", null, this::gatewayLogin);
	}

	/** Server time, and the salt of the user ("ts" or an unknown name get a random one). */
	private Map<String, Object> time(BackendStandIn.Call c) {
		State.User u = st.user(c.get("uid"));
		return result(0, "ts", st.now(), "salt", u == null ? PasswordUtil.getSalt() : u.salt);
	}

	/**
	 * Checks the proof AuthClient.login makes: an HMAC of "LoginService.CREATE" + username + epid +
	 * nonce + ts + ver under a key derived from the salted password hash and the endpoint key, which
	 * is empty for the app's endpoints "0" (web) and "1" (cloak). Any other epid must be an endpoint
	 * the user registered (7001).
	 */
	private Map<String, Object> login(BackendStandIn.Call c) throws Exception {
		String name = c.get("uid");
		State.User u = st.user(name);
		if (u == null || u.passwordHash == null) {
			return result(1003);
		}
		Map<String, Object> ep = st.endpoints.get(c.get("epid"));
		if (!"0".equals(c.get("epid")) && !"1".equals(c.get("epid")) && (ep == null || !u.id.equals(ep.get("userId")))) {
			return result(7001);
		}
		String key = u.passwordHash + (ep == null ? "" : ep.get("endpointKey"));
		String auth = "LoginService.CREATE" + name + c.get("epid") + c.get("n") + c.get("ts") + c.get("ver");
		if (!CryptoEngine.getInstance().simplePbHmac(auth, key, name).equals(c.get("sig"))) {
			return result(1003);
		}
		return session(u, c.get("epid"));
	}

	/** The provider's token is taken as proof of the address; an unknown address signs up. */
	private Map<String, Object> oauthLogin(BackendStandIn.Call c) {
		String name = c.get("uid");
		if (StringUtil.isNullOrEmpty(name) || StringUtil.isNullOrEmpty(c.get("token"))) {
			return result(1003);
		}
		State.User u = st.user(name) == null ? st.newUser(name) : st.user(name);
		u.verified = true;
		return session(u, c.get("epid"));
	}

	/** The gateway vouches for its system's user, who is known here by that user id. */
	private Map<String, Object> gatewayLogin(BackendStandIn.Call c) {
		CmpAuthRequest r = JsonUtil.forJsonString(c.get("cmpRequest"), CmpAuthRequest.class);
		if (r == null || StringUtil.isNullOrEmpty(r.getGateway()) || StringUtil.isNullOrEmpty(r.getSystemId())
				|| StringUtil.isNullOrEmpty(r.getUserId())) {
			return result(1401);
		}
		State.User u = st.user(r.getUserId());
		if (u == null) {
			u = st.newUser(r.getUserId());
			u.verified = true;
		}
		Map<String, Object> res = session(u, c.get("epid"));
		res.put("username", u.username);
		if ((int) res.get("status") == 0) {
			res.put("gatewayId", r.getGateway());
			res.put("sessionTokenId", st.hex(8));
			res.put("sessionToken", st.hex(32));
		}
		return res;
	}

	/**
	 * Opens a session, or answers 1022 for an unverified address and 7009 for the app's endpoint
	 * before the user has a certificate. A registered endpoint logs in with its own certificate.
	 */
	private Map<String, Object> session(State.User u, String epid) {
		if (!u.verified) {
			return result(1022);
		}
		Map<String, Object> cert = null;
		for (Map<String, Object> uc : st.certificates) {
			if (st.endpoints.containsKey(epid) && epid.equals(uc.get("endpointId"))) {
				cert = uc;
			}
		}
		if (!"0".equals(epid) && (st.endpoints.containsKey(epid) ? cert == null : u.certId == null)) {
			return result(7009);
		}
		State.Session s = new State.Session();
		s.sid = st.hex(16);
		s.skey = st.hex(32);
		s.epid = epid;
		s.user = u;
		s.mfaPending = u.mfa;
		if (u.mfa) {
			u.mfaCode = 100000L + st.random.nextInt(900000);
		}
		st.sessions.put(s.sid, s);
		Map<String, Object> profile = new LinkedHashMap<>(u.profile);
		profile.put("userId", u.id);
		if (u.initKey != null && u.certId != null) {
			profile.put("initKey", u.initKey);
		}
		return result(0, "sid", s.sid, "skey", s.skey, "userId", u.id, "profile", profile, "services", u.services,
				"userStatus", u.status, "mfaPending", s.mfaPending, "certId", cert == null ? u.certId : cert.get("id"),
				"pass", cert == null ? u.certPass : cert.get("pass"), "companyId", u.companyId);
	}

	/** A new session key; with MFA pending, the code sent for the login is needed first. */
	private Map<String, Object> renew(BackendStandIn.Call c) {
		State.Session s = c.session;
		if (s.mfaPending) {
			if (!String.valueOf(s.user.mfaCode).equals(c.get("mfaCode"))) {
				return result(c.get("mfaCode") == null ? 1205 : 1202);
			}
			s.mfaPending = false;
		}
		s.skey = st.hex(32);
		return result(0, "skey", s.skey);
	}

	private Map<String, Object> logout(BackendStandIn.Call c) {
		st.sessions.remove(c.session.sid);
		return result(0);
	}
}
