/*
 * Runs library service clients, the way an outside caller would, against the backend that
 * AppTestBase provides. account registers and verifies a user, with the verification code read
 * from backend(). signIn discards the shared ServiceProxyManager and builds a new one holding that
 * user's credential, so the tests build fresh clients after every switch of user. Gateway tests
 * also set the CMP service mode and attach a CmpAuthRequest credential. viaGateway then copies
 * that credential's session token, and the gateway name, onto each CMP request. The validator test
 * uses Named, a Checkable whose required fields are passed to its constructor.
 */
package com.belvivik.ws;

import static org.junit.Assert.*;

import com.belvivik.chat.ChatMessage;
import com.belvivik.cloak.AppTestBase;
import com.belvivik.config.CmpSystemConfig;
import com.belvivik.data.KeyRequestParam;
import com.belvivik.enumeration.ChatMessageStatus;
import com.belvivik.enumeration.CircleStatus;
import com.belvivik.enumeration.CmpAuthMethod;
import com.belvivik.enumeration.KeyRequestStatus;
import com.belvivik.enumeration.KeyRequestType;
import com.belvivik.mfa.MfaType;
import com.belvivik.util.Tree;
import com.belvivik.validator.Checkable;
import com.belvivik.validator.Validator;
import com.belvivik.ws.client.chat.ChatGroupClient;
import com.belvivik.ws.client.chat.ChatKeyClient;
import com.belvivik.ws.client.chat.ChatMessageClient;
import com.belvivik.ws.client.chat.ChatUserClient;
import com.belvivik.ws.client.cmp.CmpPinClient;
import com.belvivik.ws.client.cmp.CmpSystemConfigClient;
import com.belvivik.ws.client.cmp.CmpTokenClient;
import com.belvivik.ws.client.cmp.CmpTransClient;
import com.belvivik.ws.client.common.CompanyClient;
import com.belvivik.ws.client.common.KeyRequestClient;
import com.belvivik.ws.client.common.MfaClient;
import com.belvivik.ws.client.common.SubscriptionClient;
import com.belvivik.ws.client.common.UserClient;
import com.belvivik.ws.client.common.UserEventClient;
import com.belvivik.ws.client.common.UserSubscriptionClient;
import com.belvivik.ws.client.vault.DashboardReportClient;
import com.belvivik.ws.cmp.params.CmpAuthRequest;
import com.belvivik.ws.cmp.params.CmpRequest;
import com.belvivik.ws.cmp.params.sap.AbsenceQuotaRequest;
import com.belvivik.ws.cmp.params.sap.AbsenceQuotaResult;
import com.belvivik.ws.cmp.params.sap.BapiFuncRequest;
import com.belvivik.ws.cmp.params.sap.BapiFuncResult;
import com.belvivik.ws.cmp.params.sap.CreateAbsenceRequest;
import com.belvivik.ws.cmp.params.sap.CreateAbsenceResult;
import com.belvivik.ws.criteria.ChatGroupCriteria;
import com.belvivik.ws.criteria.ChatMessageCriteria;
import com.belvivik.ws.criteria.ChatUserCriteria;
import com.belvivik.ws.criteria.CmpPinCriteria;
import com.belvivik.ws.criteria.CmpSystemCriteria;
import com.belvivik.ws.criteria.CompanyCriteria;
import com.belvivik.ws.criteria.KeyRequestCriteria;
import com.belvivik.ws.criteria.SubscriptionCriteria;
import com.belvivik.ws.criteria.UserEventCriteria;
import com.belvivik.ws.data.CircleInfo;
import com.belvivik.ws.data.CmpConfigInfo;
import com.belvivik.ws.data.CompanyInfo;
import com.belvivik.ws.data.CompanySubscriptionInfo;
import com.belvivik.ws.data.KeyRequestInfo;
import com.belvivik.ws.data.UserEventInfo;
import com.belvivik.ws.data.UserProfileInfo;
import com.belvivik.ws.data.UserRegistrationInfo;
import com.belvivik.ws.data.UserSubscriptionInfo;
import com.belvivik.ws.parameter.chat.ChatMessageServiceRequest;
import com.belvivik.ws.parameter.chat.ChatMessageServiceResult;
import com.belvivik.ws.proxy.CircleServiceProxy;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.report.ReportParam;
import com.belvivik.ws.report.UsageTopUserLoginRecord;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.UUID;

/** The library's jobs that the app does not start, called as a caller of the library calls them. */
public class LibraryJobsTest extends AppTestBase {

	/**
	 * One password is shared by every account, so signIn needs only a user name; it must match the
	 * password that account passes to register.
	 */
	private static final String PASSWORD = "secret1";
	private static final String GATEWAY = "gw";
	/**
	 * Milliseconds in one day: 24 × 60 × 60 × 1000 = 86,400,000. Tests add multiples of it to the
	 * current time to build date ranges.
	 */
	private static final long DAY = 86400000L;

	/** A new user, signed up and verified through the library. */
	private String account(String name) {
		String user = newUser(name);
		ServiceProxyManager pm = ServiceProxyManager.getInstance(app);
		pm.getRegistrationProxy().register(UserRegistrationInfo.ServiceType.CLOAK, user, null, false, PASSWORD);
		// The code comes straight from the test backend, so the account is verified before any
		// test signs in with it.
		pm.getVerificationProxy().verify(user, backend().verificationCode(user));
		return user;
	}

	/** A new ServiceProxyManager with the user's credential; the first call signs in. */
	private ServiceProxyManager signIn(String user) {
		// Without teardown, getInstance would hand back the previous manager, which still holds
		// the last user's credential.
		ServiceProxyManager.teardown();
		ServiceProxyManager pm = ServiceProxyManager.getInstance(app);
		pm.setCredential(user, PASSWORD);
		return pm;
	}

	/** Signs in through the gateway as the system's user (the password signs the request). */
	private ServiceProxyManager gatewaySignIn(String systemId, String userId) {
		// Set before signIn builds the manager, so the new manager is created in CMP mode.
		ServiceProxyManager.setServiceMode(ServiceProxyManager.ServiceMode.CMP);
		ServiceProxyManager pm = signIn(userId);
		CmpAuthRequest req = new CmpAuthRequest();
		req.setMethod(CmpAuthMethod.PASSWORD);
		req.setGateway(GATEWAY);
		req.setSystemId(systemId);
		req.setUserId(userId);
		// After this, pm carries a CMP credential, and viaGateway reads its session token from it.
		pm.setCmpCredential(req, null);
		return pm;
	}

	/**
	 * Only the "client" parameter differs between the configurations the tests create. The gateway
	 * test creates with "100" and updates to "200" so it can see the update land.
	 */
	private static CmpSystemConfig sapSystem(String systemId, String client) {
		CmpSystemConfig conf = new CmpSystemConfig();
		conf.setSystemId(systemId);
		conf.setSystemType(CmpSystemConfig.SystemType.SAP);
		conf.setParameter("client", client);
		return conf;
	}

	/**
	 * Returns the same request object, so callers can keep chaining setters such as
	 * BapiFuncRequest.withFunction. It only works on a manager prepared by gatewaySignIn, because
	 * it reads the CMP credential's session token.
	 */
	private static <T extends CmpRequest> T viaGateway(T req, ServiceProxyManager pm) {
		req.setGateway(GATEWAY);
		req.setSessionTokenId(pm.getCredential().getCmpCredential().getSessionTokenId());
		return req;
	}

	private static CompanyInfo company(String name) {
		CompanyInfo c = new CompanyInfo();
		c.setName(name);
		return c;
	}

	@Test
	public void chatGroupsMembersKeysAndMessages() {
		String bob = account("bob");
		String alice = account("alice");
		ServiceProxyManager pm = signIn(alice);
		ChatGroupClient groups = new ChatGroupClient(pm);
		String group = groups.create("Team");
		assertTrue(groups.rename(group, "Team 2"));
		ChatUserClient users = new ChatUserClient(pm);
		assertTrue(users.join(group, bob));
		ChatUserCriteria members = new ChatUserCriteria();
		members.setId(group);
		assertEquals(Long.valueOf(2), users.getCount(members));
		assertEquals("file1", new ChatKeyClient(pm).getKey(group, "file1").get(0).getId());

		ChatMessageClient messages = new ChatMessageClient(pm);
		ChatMessageServiceRequest.Send send = new ChatMessageServiceRequest.Send();
		send.setCategory(group);
		send.setMessages(Arrays.asList(new ChatMessage(), new ChatMessage()));
		// The result has one status per message sent: two messages give two zeros.
		assertEquals(Arrays.asList(0, 0), messages.getResult(send, ChatMessageServiceResult.Send.class).statuses);
		ChatMessageCriteria inGroup = new ChatMessageCriteria();
		inGroup.setId(group);
		ChatMessageServiceRequest.UpdateStatus read = new ChatMessageServiceRequest.UpdateStatus();
		read.setId(messages.list(inGroup).get(0).getId());
		read.setStatus(ChatMessageStatus.READ);
		assertEquals(0, messages.getResult(read, ChatMessageServiceResult.UpdateStatus.class).status);

		// As bob, the group and both of alice's messages are visible. Once he leaves, the same key
		// lookup returns null instead of a list.
		pm = signIn(bob);
		assertEquals(group, new ChatGroupClient(pm).list(new ChatGroupCriteria()).get(0).getId());
		assertEquals(Long.valueOf(2), new ChatMessageClient(pm).getCount(inGroup));
		assertTrue(new ChatUserClient(pm).leave(group, null));
		assertNull(new ChatKeyClient(pm).getKey(group, "file1"));

		// The owner signs back in to remove the group, and after that her group list is empty.
		groups = new ChatGroupClient(signIn(alice));
		assertTrue(groups.remove(group));
		assertTrue(groups.list(new ChatGroupCriteria()).isEmpty());
	}

	@Test
	public void gatewaySystemConfigTokenAndPin() {
		// A random system id keeps this system apart from ones other runs have created.
		String system = "SYS-" + UUID.randomUUID();
		String user = newUser("employee");
		ServiceProxyManager pm = gatewaySignIn(system, user);
		CmpSystemConfigClient systems = new CmpSystemConfigClient(pm);
		assertTrue(systems.create(sapSystem(system, "100")));
		// Creating the same system id a second time is refused, and the client records the status
		// this test expects.
		assertFalse(systems.create(sapSystem(system, "100")));
		assertEquals(1409, systems.getLastStatus());
		assertTrue(systems.update(system, sapSystem(system, "200")));
		// The list can hold other systems as well, so only the entry with this id is checked for
		// the updated client value.
		for (CmpConfigInfo info : systems.list(new CmpSystemCriteria()))
			if (system.equals(info.getSystemId()))
				assertEquals("200", info.getConfigParams().getParameters().get("client"));

		CmpTokenClient tokens = new CmpTokenClient(pm);
		assertNotNull(tokens.requestToken(system, user, "sap-pass").token);
		// A wrong password gives no token, and the failure status is kept in getLastStatus.
		assertNull(tokens.requestToken(system, user, "wrong").token);
		assertEquals(1003, tokens.getLastStatus());

		CmpPinClient pins = new CmpPinClient(pm);
		// The two-digit pin is refused and the four-digit one accepted. The pin list's first entry
		// is then the signed-in user's own id.
		assertFalse(pins.updatePin("12"));
		assertTrue(pins.updatePin("1234"));
		assertEquals(pm.getCredential().getUserId(), pins.list(new CmpPinCriteria()).get(0).getId());

		assertTrue(systems.remove(system));
		// Once the system is removed, a token request with the right password fails with a status
		// different from the wrong-password one.
		tokens.requestToken(system, user, "sap-pass");
		assertEquals(1410, tokens.getLastStatus());
	}

	@Test
	public void gatewaySapTransactions() {
		String system = "SYS-" + UUID.randomUUID();
		ServiceProxyManager pm = gatewaySignIn(system, newUser("employee"));
		assertTrue(new CmpSystemConfigClient(pm).create(sapSystem(system, "100")));
		CmpTransClient trans = new CmpTransClient(pm);
		// Dates are offsets from day0. The absence runs from day0 + 1 day to day0 + 3 days, inside
		// the 30-day quota window that starts at day0. The test expects that window to report a
		// deduction of 3.0 under the same absence type "0100".
		long day0 = System.currentTimeMillis();
		CreateAbsenceRequest absence = viaGateway(new CreateAbsenceRequest(), pm);
		absence.setEmployeeNumber("00001");
		absence.setAbsenceType("0100");
		absence.setStart(new Date(day0 + DAY));
		absence.setEnd(new Date(day0 + 3 * DAY));
		assertNotNull(trans.doTransaction(absence, CreateAbsenceResult.class).getMessage());

		AbsenceQuotaRequest quota = viaGateway(new AbsenceQuotaRequest(), pm);
		quota.setEmployeeNumber("00001");
		quota.setValidityBegin(new Date(day0));
		quota.setValidityEnd(new Date(day0 + 30 * DAY));
		List<AbsenceQuotaResult.AbsenceQuota> quotas = trans.doTransaction(quota, AbsenceQuotaResult.class).getAbsenceQuota();
		assertEquals("0100", quotas.get(0).getQuotaType());
		assertEquals(3.0, quotas.get(0).getDeduct(), 0);

		// Through the gateway, the function returns the import text REQUTEXT as export ECHOTEXT.
		// Without named exports it still reports error code 0, and an unknown function name
		// returns the status checked below.
		BapiFuncRequest ping = viaGateway(new BapiFuncRequest(), pm).withFunction("STFC_CONNECTION")
				.withImportParameter("REQUTEXT", "ping").withExportParameterName("ECHOTEXT");
		assertEquals("ping", trans.doTransaction(ping, BapiFuncResult.class).getExportParameter("ECHOTEXT"));
		BapiFuncRequest noExports = viaGateway(new BapiFuncRequest(), pm).withFunction("STFC_CONNECTION");
		assertEquals(0, trans.doTransaction(noExports, BapiFuncResult.class).getErrorCode());
		BapiFuncRequest unknown = viaGateway(new BapiFuncRequest(), pm).withFunction("Z_NONE");
		assertEquals(1407, trans.doTransaction(unknown, BapiFuncResult.class).getErrorCode());
	}

	@Test
	public void companyAndCircleTree() {
		ServiceProxyManager pm = signIn(account("admin"));
		CompanyClient companies = new CompanyClient(pm);
		String companyId = companies.create(company("Acme"));
		assertTrue(companies.update(companyId, company("Acme Ltd")));
		assertEquals("Acme Ltd", companies.list(new CompanyCriteria()).get(0).getName());

		CircleServiceProxy circles = pm.getCircleServiceProxy();
		CircleInfo sales = new CircleInfo();
		sales.setName("Sales");
		sales.setType("DEPARTMENT");
		sales.setStatus(CircleStatus.ENABLED);
		sales.setCompanyId(companyId);
		sales.setId(circles.register(sales));
		CircleInfo emea = new CircleInfo();
		emea.setName("EMEA");
		emea.setType("GROUP");
		emea.setStatus(CircleStatus.ENABLED);
		emea.setParentCircleId(sales.getId());
		emea.setId(circles.register(emea));
		assertTrue(circles.loadCircleTree());
		Tree<CircleInfo> tree = circles.getCircles();
		assertEquals("COMPANY_ROOT", tree.getRoot().getType());
		assertEquals(sales, tree.getParent(emea));
		assertFalse(circles.deregister(sales.getId()));
		assertTrue(circles.deregister(emea.getId()));
		assertTrue(circles.deregister(sales.getId()));
	}

	@Test
	public void userAndCompanySubscriptions() {
		String user = account("subscriber");
		ServiceProxyManager pm = signIn(user);
		SubscriptionClient companySubscriptions = new SubscriptionClient(pm);
		// The available services have to include one named "CLOAK" before the user subscribes to
		// it.
		assertTrue(companySubscriptions.getServices().stream().anyMatch(s -> "CLOAK".equals(s.getName())));

		UserSubscriptionClient userSubscriptions = new UserSubscriptionClient(pm);
		UserSubscriptionInfo mine = new UserSubscriptionInfo();
		mine.setUserId(pm.getCredential().getUserId());
		mine.setServiceId("CLOAK");
		String id = userSubscriptions.subscribe(mine);
		// subscribe writes the status back onto the object passed in, which is why mine reads
		// PENDING after the call.
		assertEquals("PENDING", mine.getStatus());
		assertTrue(userSubscriptions.update(id, "ACTIVE", null, null, null));
		UserSubscriptionInfo listed = userSubscriptions.list(new SubscriptionCriteria()).get(0);
		assertEquals("ACTIVE", listed.getStatus());
		assertEquals("CLOAK", listed.getServiceName());
		assertEquals(user, listed.getCreatorUsername());

		CompanySubscriptionInfo acme = new CompanySubscriptionInfo();
		acme.setCompanyId(new CompanyClient(pm).create(company("Acme")));
		acme.setServiceId("CLOAK");
		assertNotNull(companySubscriptions.subscribe(acme));
		// The company subscription count is 1 even though the user subscription exists, because
		// the two are listed through separate clients.
		assertEquals(Long.valueOf(1), companySubscriptions.getCount(new SubscriptionCriteria()));
		assertEquals("Acme", companySubscriptions.list(new SubscriptionCriteria()).get(0).getCompanyName());
	}

	@Test
	public void userUpdateAfterARefusedOne() {
		String user = account("updater");
		UserClient users = new UserClient(signIn(user));
		// An update with every field null is refused with the status shown. A later update
		// carrying a profile still succeeds with 0.
		assertEquals(100002, users.update(user, null, null, null));
		UserProfileInfo profile = new UserProfileInfo();
		profile.cloakKeyLocation = "B";
		assertEquals(0, users.update(user, null, profile, null));
	}

	/** An entity's own required fields hold for its check, not for the next entity's. */
	@Test
	public void validatorRequiresEachEntitysOwnFields() {
		// One Validator checks two entities in turn. The first requires "name", which Named leaves
		// null, so it yields one problem. The second requires nothing, so it yields none, which
		// shows the first entity's requirement was not carried over.
		Validator validator = new Validator();
		assertEquals(1, validator.check(new Named("name")).size());
		assertTrue(validator.check(new Named()).isEmpty());
	}

	/** An entity with no name, that requires the given fields. */
	public static class Named implements Checkable {
		/**
		 * Never null through the constructor: calling Named() with no arguments gives an empty
		 * varargs array.
		 */
		private String[] required;

		Named(String... required) {
			this.required = required;
		}

		/**
		 * Always null, so any requirement on "name" fails the check.
		 */
		public String getName() {
			return null;
		}

		@Override
		public String[] getRequiredFields() {
			return required;
		}

		@Override
		public void setRequiredFields(String[] names) {
			required = names;
		}
	}

	@Test
	public void userEventsAndTopLoginReport() {
		ServiceProxyManager pm = signIn(account("events"));
		String companyId = new CompanyClient(pm).create(company("Acme"));
		UserEventClient events = new UserEventClient(pm);
		long now = System.currentTimeMillis();
		// Three events are stamped now, two of them LOGIN. The report window of now ± DAY covers
		// them, so the top-login record shows 2 logins for this user.
		for (String type : new String[] {"LOGIN", "LOGIN", "LOGOUT"}) {
			UserEventInfo e = new UserEventInfo();
			e.eventType = type;
			e.eventTimeStamp = new Date(now);
			events.create(e);
		}
		assertEquals(3, events.list(new UserEventCriteria()).size());

		// The record class passed here sets the type of the list that getTypedRecords returns.
		ReportParam top = new ReportParam(UsageTopUserLoginRecord.class);
		top.addParam("companyId", companyId);
		top.addParam("start", now - DAY);
		top.addParam("end", now + DAY);
		List<UsageTopUserLoginRecord> logins = new DashboardReportClient(pm).getTypedRecords(top);
		assertEquals(Long.valueOf(2), logins.get(0).getNoOfLogins());
		assertEquals(pm.getCredential().getUserId(), logins.get(0).getUserId());
	}

	@Test
	public void keyRequestsCancelRejectRespond() {
		String bob = account("bob");
		String alice = account("alice");
		KeyRequestClient keys = new KeyRequestClient(signIn(alice));
		KeyRequestParam params = new KeyRequestParam();
		params.setUser(bob);
		params.setEndpointId("ep1");
		// Alice sends bob two identical requests. She may cancel the first but not reject the
		// second. Bob may not cancel the second, but may mark it RESPONDED, after which rejecting
		// it fails.
		String first = keys.send(KeyRequestType.KRYPTOS_EP, params);
		String second = keys.send(KeyRequestType.KRYPTOS_EP, params);
		assertTrue(keys.cancel(first));
		assertFalse(keys.reject(second));

		keys = new KeyRequestClient(signIn(bob));
		assertFalse(keys.cancel(second));
		assertTrue(keys.update(second, KeyRequestStatus.RESPONDED, "ref-1"));
		assertFalse(keys.reject(second));
		// Index 1 assumes bob's list puts the second request after the cancelled first one.
		KeyRequestInfo answered = keys.list(new KeyRequestCriteria()).get(1);
		assertEquals("RESPONDED", answered.getStatus());
		assertEquals("ref-1", answered.getReference());
		assertEquals(alice, answered.getRequestor().getUsername());
		assertEquals(bob, answered.getResponder().getUsername());
	}

	@Test
	public void mfaRegisterAndVerify() {
		String user = account("mfa");
		MfaClient mfa = new MfaClient(signIn(user));
		// The registration URI begins with the otpauth TOTP prefix and the user name. A fixed code
		// of 1 fails with the status checked, while the backend's current code passes.
		assertTrue(mfa.register(MfaType.GOOGLE).startsWith("otpauth://totp/" + user));
		assertFalse(mfa.verify(1L));
		assertEquals(1202, mfa.getLastStatus());
		assertTrue(mfa.verify(backend().mfaCode(user)));

		// After a fresh sign-in, deregistering is refused and the credential reports MFA as
		// pending.
		ServiceProxyManager pm = signIn(user);
		assertFalse(new MfaClient(pm).deregister());
		assertEquals(Boolean.TRUE, pm.getCredential().getMfaPending());
	}
}
