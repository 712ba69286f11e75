// Stand-in for the maker's backend server (can't be had): CertificateService (upload, cloak certificate lookup) and the init keys it makes for users without a certificate.
package backend;

import static backend.BackendStandIn.jsonMap;
import static backend.BackendStandIn.result;

import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.RandomGenerator;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;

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
		return result(0, "pubcert", pubcert, "certStatus", "NEW");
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
