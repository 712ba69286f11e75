// Stand-in for the maker's backend server (can't be had): CertificateService (upload, cloak certificate lookup, query) and the init keys it makes for users without a certificate.
package backend;

import static backend.BackendStandIn.fields;
import static backend.BackendStandIn.jsonMap;
import static backend.BackendStandIn.oneOrMany;
import static backend.BackendStandIn.page;
import static backend.BackendStandIn.result;

import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.RandomGenerator;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.spongycastle.bcpg.HashAlgorithmTags;
import org.spongycastle.bcpg.SymmetricKeyAlgorithmTags;
import org.spongycastle.openpgp.PGPSecretKey;
import org.spongycastle.openpgp.operator.jcajce.JcaPGPDigestCalculatorProviderBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyDecryptorBuilder;
import org.spongycastle.openpgp.operator.jcajce.JcePBESecretKeyEncryptorBuilder;

final class CertificateService {

	private final State st;

	CertificateService(BackendStandIn b) {
		st = b.state;
		b.route("PUT", "/cert", "CertificateService.CREATE", this::upload, "epid", "backup", "cert", "pubcert");
		b.route("GET", "/cert/cloak", "CertificateService.READ.CLOAK", this::cloakCertificate, "user",
				"publicKeyOnly");
		b.route("GET", "/cert", "CertificateService.READ", this::query, "criteria");
	}

	/**
	 * Keeps the user's public certificate, and the full one when backed up here, under the id the
	 * client gave it (a new one if none). The passphrase comes with the full certificate, or else with
	 * the public one; it is kept apart and handed back only as the login's "pass".
	 */
	private Map<String, Object> upload(BackendStandIn.Call c) throws Exception {
		Map<String, Object> pubcert = jsonMap(c.get("pubcert"));
		Map<String, Object> cert = jsonMap(c.get("cert"));
		if (pubcert == null) {
			return result(4031);
		}
		String pass = (String) (cert != null ? cert : pubcert).get("passphrase");
		if (StringUtil.isNullOrEmpty(pass)) {
			return result(4029);
		}
		State.User u = c.user();
		u.certId = pubcert.get("id") != null ? (String) pubcert.get("id") : UUID.randomUUID().toString();
		u.certPass = pass;
		pubcert.put("id", u.certId);
		pubcert.remove("passphrase");
		u.pubcert = JsonUtil.toJsonString(pubcert);
		u.cert = null;
		if (cert != null) {
			cert.put("id", u.certId);
			cert.remove("passphrase");
			u.cert = JsonUtil.toJsonString(cert);
		}
		if (u.initKey != null) {
			protectInitKey(u, pass);
		}
		st.certificates.add(fields("id", u.certId, "userId", u.id, "endpointId", c.get("epid"), "status", "NEW",
				"publicKey", u.pubcert, "cert", cert, "pass", pass));
		return result(0, "pubcert", pubcert, "certStatus", "NEW");
	}

	/**
	 * Certificates by id (one or a JSON array), user (name or id), endpoint and status (a JSON array
	 * of names), as UserCertificateInfo with the public key as JSON text; only ids for idOnly. The
	 * full certificate, if backed up here, goes only to its owner, for publicKeyOnly false.
	 */
	@SuppressWarnings("unchecked")
	private Map<String, Object> query(BackendStandIn.Call c) {
		Map<String, Object> criteria = jsonMap(c.get("criteria"));
		if (criteria == null) {
			return result(1005);
		}
		State.User user = criteria.get("user") == null ? null : st.userByNameOrId((String) criteria.get("user"));
		if (criteria.get("user") != null && user == null) {
			return result(2007);
		}
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> uc : st.certificates) {
			if ((criteria.get("id") == null || oneOrMany((String) criteria.get("id")).contains(uc.get("id")))
					&& (user == null || user.id.equals(uc.get("userId")))
					&& (criteria.get("endpointId") == null || criteria.get("endpointId").equals(uc.get("endpointId")))
					&& (criteria.get("status") == null || oneOrMany((String) criteria.get("status")).contains(uc.get("status")))) {
				found.add(uc);
			}
		}
		List<Map<String, Object>> list = new ArrayList<>();
		List<String> ids = new ArrayList<>();
		List<Object> certs = new ArrayList<>();
		for (Map<String, Object> uc : page(found, criteria)) {
			ids.add((String) uc.get("id"));
			list.add(fields("id", uc.get("id"), "userId", uc.get("userId"), "status", uc.get("status"),
					"publicKey", uc.get("publicKey")));
			if (Boolean.FALSE.equals(criteria.get("publicKeyOnly")) && c.user().id.equals(uc.get("userId"))
					&& uc.get("cert") != null) {
				certs.add(uc.get("cert"));
			}
		}
		return Boolean.TRUE.equals(criteria.get("idOnly")) ? result(0, "ids", ids, "total", (long) found.size())
				: result(0, "list", list, "cert", certs, "total", (long) found.size());
	}

	/**
	 * The public certificate of a user named by username or id: the user's own, or else an init key
	 * made for the user. The full certificate only goes to its owner, and only if backed up here.
	 */
	private Map<String, Object> cloakCertificate(BackendStandIn.Call c) throws Exception {
		State.User u = st.userByNameOrId(c.get("user"));
		if (u == null) {
			return result(2007);
		}
		if ("false".equals(c.get("publicKeyOnly"))) {
			return u != c.user() || u.cert == null ? result(4016)
					: result(0, "pubcert", jsonMap(u.pubcert), "cert", jsonMap(u.cert));
		}
		return result(0, "pubcert", u.pubcert != null ? jsonMap(u.pubcert) : initKey(u).getPublicCert());
	}

	/**
	 * Licences cloaked for the user before the user had a certificate are locked to this key; the
	 * login hands it over as profile.initKey once it is protected with the user's own passphrase.
	 */
	private Certificate initKey(State.User u) throws Exception {
		if (u.initKey == null) {
			u.initPass = RandomGenerator.getInstance().generatePassphrase();
			u.initKey = CryptoEngine.getInstance().createSecretCert(u.id, u.initPass, null);
			u.initKey.setId(UUID.randomUUID().toString());
		}
		return u.initKey;
	}

	private void protectInitKey(State.User u, String pass) throws Exception {
		PGPSecretKey key = PGPSecretKey.copyWithNewPassword(u.initKey.getKey().getSecretKey(),
				new JcePBESecretKeyDecryptorBuilder().setProvider("SC").build(u.initPass.toCharArray()),
				new JcePBESecretKeyEncryptorBuilder(SymmetricKeyAlgorithmTags.AES_256,
						new JcaPGPDigestCalculatorProviderBuilder().build().get(HashAlgorithmTags.SHA1))
						.setProvider("SC").build(pass.toCharArray()));
		u.initKey.getKey().setSecretKey(key);
		u.initPass = pass;
	}
}
