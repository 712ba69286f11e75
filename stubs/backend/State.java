// Stand-in for the maker's backend server (can't be had): the in-memory state its services share.
package backend;

import com.belvivik.security.Certificate;
import com.belvivik.security.HashFunction;
import com.belvivik.security.PasswordUtil;
import com.belvivik.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

final class State {

	static final class User {
		String id;
		String username;
		String salt;
		/** Hex SHA-256 of salt + password, as PasswordUtil.hashPassword makes it; null until a password is set. */
		String passwordHash;
		String status = "ACTIVE";
		boolean verified;
		String verificationCode;
		String temporaryPassword;
		/** The sign-up's answer to "receive offers"; null when the client sent none. */
		Boolean receiveUpdates;
		final Set<String> services = new LinkedHashSet<>();
		/** UserProfileInfo fields (firstName, lastName, cloakKeyLocation, ...). */
		final Map<String, Object> profile = new LinkedHashMap<>();
		boolean mfa;
		Long mfaCode;
		/** The user's own certificate: id, passphrase, public and (when backed up) full JSON. */
		String certId;
		String certPass;
		String pubcert;
		String cert;
		/** Key pair the server made so that others can cloak for the user before the user has a certificate. */
		Certificate initKey;
		String initPass;
		/** The company of a KRYPTOS user: the user's own one for a sign-up to the cloud service. */
		String companyId;
	}

	static final class Session {
		String sid;
		String skey;
		String epid;
		User user;
		boolean mfaPending;
	}

	static final class Message {
		String id;
		String type;
		String status = "SENT";
		String responseTo;
		User sender;
		User recipient;
		long timestamp;
		/** CloakParams as a map, and whether the client sent them as a JSON string. */
		Map<String, Object> params;
		boolean paramsAsString;
		final Set<User> deletedBy = new HashSet<>();
	}

	/** Users by lower-case username. */
	final Map<String, User> users = new LinkedHashMap<>();
	final Map<String, Session> sessions = new HashMap<>();
	/** Cloak licences as the License JSON maps uploaded to /clklic. */
	final List<Map<String, Object>> licenses = new ArrayList<>();
	/** Cache objects (JSON text) by access code. */
	final Map<String, String> cache = new HashMap<>();
	/** Messages in the order they were made. */
	final List<Message> messages = new ArrayList<>();
	final List<Map<String, Object>> events = new ArrayList<>();
	/** GCM registrations as "userId category regId". */
	final Set<String> gcmRegistrations = new LinkedHashSet<>();
	/*
	 * KRYPTOS and vault state, as the JSON maps the clients read: endpoints, folders, documents,
	 * document items and rights requests by id; certificates (with the endpoint, the passphrase
	 * and, when backed up, the full certificate), company root keys, vault licences, reviews and
	 * document events in the order they came; and each document item's stored bytes.
	 */
	final Map<String, Map<String, Object>> endpoints = new LinkedHashMap<>();
	final List<Map<String, Object>> certificates = new ArrayList<>();
	final List<Map<String, Object>> rootKeys = new ArrayList<>();
	final Map<String, Map<String, Object>> folders = new LinkedHashMap<>();
	final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();
	final Map<String, Map<String, Object>> items = new LinkedHashMap<>();
	final Map<String, byte[]> itemData = new HashMap<>();
	final List<Map<String, Object>> vaultLicenses = new ArrayList<>();
	final Map<String, Map<String, Object>> rightsRequests = new LinkedHashMap<>();
	final List<Map<String, Object>> reviews = new ArrayList<>();
	final List<Map<String, Object>> documentEvents = new ArrayList<>();
	final SecureRandom random = new SecureRandom();
	private long lastTime;

	User user(String username) {
		return username == null ? null : users.get(username.toLowerCase(Locale.ENGLISH));
	}

	User userByNameOrId(String user) {
		if (user(user) != null) {
			return user(user);
		}
		for (User u : users.values()) {
			if (u.id.equals(user)) {
				return u;
			}
		}
		return null;
	}

	User newUser(String username) {
		User u = new User();
		u.id = UUID.randomUUID().toString();
		u.username = username;
		u.salt = PasswordUtil.getSalt();
		users.put(username.toLowerCase(Locale.ENGLISH), u);
		return u;
	}

	void setPassword(User u, String password) {
		u.passwordHash = PasswordUtil.hashPassword(u.salt, password);
	}

	/** Lower-case hex of n random bytes. */
	String hex(int n) {
		byte[] b = new byte[n];
		random.nextBytes(b);
		return StringUtil.getHexString(b);
	}

	String digits(int n) {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < n; i++) {
			s.append(random.nextInt(10));
		}
		return s.toString();
	}

	/** Server time in ms, strictly increasing so that messages keep their order. */
	long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	/** Cache access code of a user's licence for a document, as CloakUtils.getAccessCode computes it. */
	static String accessCode(String username, String documentId) {
		byte[] in = (username.toLowerCase(Locale.ENGLISH) + documentId).getBytes(StandardCharsets.UTF_8);
		return StringUtil.getHexString(new HashFunction("MD5").hash(in));
	}
}
