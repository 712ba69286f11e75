// Stand-in for the maker's backend server (can't be had): the gateway (CMP) services: config, token, system configs, PINs and the SAP transactions of the systems behind it.
package backend;

import static backend.BackendStandIn.fields;
import static backend.BackendStandIn.jsonMap;
import static backend.BackendStandIn.page;
import static backend.BackendStandIn.result;

import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.DHKeyInfo;
import com.belvivik.security.DHParamInfo;
import com.belvivik.security.PasswordUtil;
import com.belvivik.security.RandomGenerator;
import com.belvivik.util.JsonUtil;
import com.belvivik.util.StringUtil;
import com.belvivik.ws.cmp.params.CmpRequest;
import com.belvivik.ws.cmp.params.CmpResult;
import com.belvivik.ws.cmp.params.sap.AbsenceQuotaRequest;
import com.belvivik.ws.cmp.params.sap.AbsenceQuotaResult;
import com.belvivik.ws.cmp.params.sap.BapiFuncRequest;
import com.belvivik.ws.cmp.params.sap.BapiFuncResult;
import com.belvivik.ws.cmp.params.sap.CreateAbsenceRequest;
import com.belvivik.ws.cmp.params.sap.CreateAbsenceResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * The gateway's own keys: a Diffie-Hellman key that transactions agree their AES key with, and a
 * key pair whose public half encrypts passwords for token requests. A system must be configured
 * before tokens and transactions are given for it; its absences are kept here as the SAP system
 * behind the gateway would keep them.
 */
final class CmpService {

	private static final long TOKEN_VALIDITY = TimeUnit.DAYS.toMillis(30);

	private final State st;
	private DHKeyInfo dhKey;
	private Certificate passwordKey;
	/** System configs (the sysConfig JSON as sent) by system id. */
	private final Map<String, Map<String, Object>> systems = new LinkedHashMap<>();
	/** Gateway users by "systemId userId": their salted password hash, token and its expiry. */
	private final Map<String, Map<String, Object>> gatewayUsers = new LinkedHashMap<>();
	/** PIN entries by user id. */
	private final Map<String, Map<String, Object>> pins = new LinkedHashMap<>();
	/** Absences by system id, in the order they were made. */
	private final Map<String, List<CreateAbsenceRequest>> absences = new LinkedHashMap<>();

	CmpService(BackendStandIn b) {
		st = b.state;
		b.route("GET", "/cmp/config", null, this::config);
		b.route("POST", "/cmp/token", null, this::token);
		b.route("PUT", "/cmp/system", "CmpService.CREATE.SYSTEM", this::createSystem, "sysConfig");
		b.route("GET", "/cmp/system", "CmpService.READ.SYSTEM", this::listSystems, "criteria");
		b.route("POST", "/cmp/system", "CmpService.UPDATE.SYSTEM", this::updateSystem, "systemId", "sysConfig");
		b.route("DELETE", "/cmp/system", "CmpService.DELETE.SYSTEM", this::removeSystem, "systemId");
		b.route("POST", "/cmp/pin", "CmpPinService.UPDATE", this::updatePin, "pin");
		b.route("GET", "/cmp/pin", "CmpPinService.READ", this::listPins, "criteria");
		b.route("POST", "/cmp/trans", "CmpService.UPDATE.TRANS", this::transaction, "cmpRequest");
	}

	/** The gateway's public keys, under the gateway name asked for. */
	private Map<String, Object> config(BackendStandIn.Call c) throws Exception {
		if (dhKey == null) {
			dhKey = RandomGenerator.getInstance().generateDHKey(RandomGenerator.getDefaultDHParameters());
			String pass = RandomGenerator.getInstance().generatePassphrase();
			passwordKey = CryptoEngine.getInstance().createSecretCert("cmp", pass, null);
			passwordKey.setPassphrase(pass);
		}
		DHParamInfo params = new DHParamInfo();
		params.setP(dhKey.getP());
		params.setG(dhKey.getG());
		return result(0, "cmpConfig", fields("gateway", c.get("gateway"), "publicKey", dhKey.getPublic(),
				"dhParams", params, "rsaPubilcKey", passwordKey.getPublicCert()));
	}

	/**
	 * A token for the system's user. The first request sets the user's password here (the SAP
	 * system's own check stands outside); later ones must give the same password.
	 */
	private Map<String, Object> token(BackendStandIn.Call c) throws Exception {
		if (!systems.containsKey(c.get("systemId"))) {
			return result(1410);
		}
		String password = new String(CryptoEngine.decrypt(passwordKey, StringUtil.getByteArray(c.get("password"))), "UTF-8");
		Map<String, Object> user = gatewayUsers.computeIfAbsent(c.get("systemId") + " " + c.get("userId"),
				k -> fields("salt", PasswordUtil.getSalt()));
		String hash = PasswordUtil.hashPassword((String) user.get("salt"), password);
		if (user.containsKey("passwordHash") && !hash.equals(user.get("passwordHash"))) {
			return result(1003);
		}
		user.put("passwordHash", hash);
		user.put("token", st.hex(32));
		user.put("expiry", new Date(st.now() + TOKEN_VALIDITY));
		return result(0, "token", user.get("token"), "expiry", user.get("expiry"));
	}

	private Map<String, Object> createSystem(BackendStandIn.Call c) {
		Map<String, Object> conf = jsonMap(c.get("sysConfig"));
		String id = (String) conf.get("systemId");
		if (StringUtil.isNullOrEmpty(id) || !"SAP".equals(conf.get("systemType"))) {
			return result(1411);
		}
		if (systems.containsKey(id)) {
			return result(1409);
		}
		conf.put("created", st.now());
		systems.put(id, conf);
		return result(0);
	}

	private Map<String, Object> listSystems(BackendStandIn.Call c) {
		List<Map<String, Object>> found = new ArrayList<>();
		for (Map<String, Object> conf : systems.values()) {
			found.add(fields("id", conf.get("systemId"), "systemId", conf.get("systemId"), "systemType",
					conf.get("systemType"), "configParams", conf, "created", conf.get("created")));
		}
		return result(0, "info", page(found, jsonMap(c.get("criteria"))), "total", (long) found.size());
	}

	/** Takes the new parameters; the system keeps its id. */
	private Map<String, Object> updateSystem(BackendStandIn.Call c) {
		Map<String, Object> old = systems.get(c.get("systemId"));
		Map<String, Object> conf = jsonMap(c.get("sysConfig"));
		if (old == null) {
			return result(1410);
		}
		conf.put("systemId", old.get("systemId"));
		conf.put("created", old.get("created"));
		systems.put(c.get("systemId"), conf);
		return result(0);
	}

	private Map<String, Object> removeSystem(BackendStandIn.Call c) {
		return result(systems.remove(c.get("systemId")) == null ? 1410 : 0);
	}

	/** A PIN is four or more digits; the entry shows when it was set, not the PIN. */
	private Map<String, Object> updatePin(BackendStandIn.Call c) {
		if (!c.get("pin").matches("\\d{4,}")) {
			return result(1412);
		}
		Map<String, Object> entry = fields("id", c.user().id, "username", c.user().username, "status", "ENABLED",
				"updated", st.now());
		pins.put(c.user().id, entry);
		return result(0, "info", entry);
	}

	/** The signed-in user's own PIN entry, if a PIN was set. */
	private Map<String, Object> listPins(BackendStandIn.Call c) {
		List<Map<String, Object>> found = new ArrayList<>();
		if (pins.containsKey(c.user().id)) {
			found.add(pins.get(c.user().id));
		}
		return result(0, "info", page(found, jsonMap(c.get("criteria"))), "total", (long) found.size());
	}

	/**
	 * Decrypts the request with the key agreed from the client's DH public key, runs it on the
	 * configured system, and answers the result encrypted the same way. Errors of the system come
	 * back inside the result, as errorCode and errorMessage.
	 */
	private Map<String, Object> transaction(BackendStandIn.Call c) throws Exception {
		CmpRequest envelope = JsonUtil.forJsonString(c.get("cmpRequest"), CmpRequest.class);
		if (envelope == null || envelope.getDhPubKey() == null || envelope.getEncryptedParams() == null) {
			return result(1401);
		}
		Certificate key = dhKey.getAgreedCert(envelope.getDhPubKey());
		byte[] plain = CryptoEngine.decrypt(key, envelope.getEncryptedParams());
		CmpResult res;
		if (!systems.containsKey(envelope.getSystemId())) {
			res = new CmpResult();
			res.setErrorCode(1410);
			res.setErrorMessage("No system " + envelope.getSystemId());
		} else if (envelope.getType() == CmpRequest.CmpRequestType.SAP_ABS_CR) {
			res = createAbsence(envelope.getSystemId(), JsonUtil.forJsonString(plain, CreateAbsenceRequest.class));
		} else if (envelope.getType() == CmpRequest.CmpRequestType.SAP_ABS_QU) {
			res = absenceQuota(envelope.getSystemId(), JsonUtil.forJsonString(plain, AbsenceQuotaRequest.class));
		} else if (envelope.getType() == CmpRequest.CmpRequestType.SAP_FUNC) {
			res = function(envelope, JsonUtil.forJsonString(plain, BapiFuncRequest.class));
		} else {
			res = new CmpResult();
			res.setErrorCode(1401);
			res.setErrorMessage("Unsupported request type " + envelope.getType());
		}
		return result(0, "cmpResult", CryptoEngine.encrypt(key, JsonUtil.toJson(res)));
	}

	private CmpResult createAbsence(String systemId, CreateAbsenceRequest r) {
		List<CreateAbsenceRequest> list = absences.computeIfAbsent(systemId, k -> new ArrayList<>());
		list.add(r);
		CreateAbsenceResult res = new CreateAbsenceResult();
		res.setMessage("Absence " + list.size() + " created for " + r.getEmployeeNumber());
		return res;
	}

	/** One quota a kind of absence the employee took in the period: the days deducted from it. */
	private CmpResult absenceQuota(String systemId, AbsenceQuotaRequest r) {
		Map<String, AbsenceQuotaResult.AbsenceQuota> quotas = new LinkedHashMap<>();
		for (CreateAbsenceRequest a : absences.getOrDefault(systemId, new ArrayList<>())) {
			if (a.getEmployeeNumber().equals(r.getEmployeeNumber()) && !a.getEnd().before(r.getValidityBegin())
					&& !a.getStart().after(r.getValidityEnd())) {
				AbsenceQuotaResult.AbsenceQuota q = quotas.computeIfAbsent(a.getAbsenceType(), t -> {
					AbsenceQuotaResult.AbsenceQuota n = new AbsenceQuotaResult.AbsenceQuota();
					n.setQuotaType(t);
					n.setFromDate(r.getValidityBegin());
					n.setToDate(r.getValidityEnd());
					n.setDeduct(0d);
					n.setTimeUnit("DAY");
					return n;
				});
				q.setDeduct(q.getDeduct() + TimeUnit.MILLISECONDS.toDays(a.getEnd().getTime() - a.getStart().getTime()) + 1);
			}
		}
		AbsenceQuotaResult res = new AbsenceQuotaResult();
		res.setAbsenceQuota(new ArrayList<>(quotas.values()));
		return res;
	}

	/** SAP's connection test STFC_CONNECTION: echoes REQUTEXT and names the system and user. */
	private CmpResult function(CmpRequest envelope, BapiFuncRequest r) {
		BapiFuncResult res = new BapiFuncResult();
		if (!"STFC_CONNECTION".equals(r.getFunction())) {
			res.setErrorCode(1407);
			res.setErrorMessage("Function " + r.getFunction() + " not found");
			return res;
		}
		Map<String, Object> exports = new LinkedHashMap<>();
		for (String name : r.getExportParameterNames() == null ? new ArrayList<String>() : r.getExportParameterNames()) {
			exports.put(name, "ECHOTEXT".equals(name) ? r.getImportParameter("REQUTEXT")
					: "RESPTEXT".equals(name) ? "System " + envelope.getSystemId() + ", user " + envelope.getUserId() : null);
		}
		res.setExportParameters(exports);
		return res;
	}
}
