/*
 * Sets each test up and takes it down again. The @Before method points the app at the shared
 * backend, the helpers create users through the app's own operations, and settle and await
 * alternate between running recorded service starts and the main looper. The @After method
 * destroys the services this test created and resets process-wide singletons by reflection. State
 * is shared at three levels: the backend is static across tests, while the services map and the
 * start id belong to one test instance.
 */
package com.belvivik.cloak;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.belvivik.cloak.utils.CloakUtils;
import com.belvivik.ui.util.Constants;
import com.belvivik.ui.util.Operations;
import com.belvivik.ui.oauth.BoxSessionHelper;
import com.belvivik.ui.util.ApiHelper;
import com.belvivik.util.SettingsManager;
import com.belvivik.util.TransactionCache;
import com.belvivik.ws.client.ServiceApi;
import com.belvivik.ws.proxy.ServiceProxyManager;
import com.belvivik.ws.proxy.transaction.HttpUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import backend.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the backend stand-in on loopback (one per JVM), the app pointed at it
 * through its own API setting, and the app's services run as Android would run them (Robolectric
 * only records startService). App singletons are dropped after each test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	/**
	 * The password of every user these helpers create.
	 */
	protected static final String PASSWORD = "secret1";

	/**
	 * Started on first use and shared by all tests in the JVM; nothing here stops it.
	 */
	private static BackendStandIn backend;

	protected Application app;
	protected final Map<String, Service> services = new HashMap<>();
	/**
	 * Per test instance; it is pre-incremented, so the first start a test runs gets id 1.
	 */
	private int startId;

	protected static synchronized BackendStandIn backend() {
		// The lock makes sure tests on several threads start only one backend.
		if (backend == null)
			backend = BackendStandIn.start();
		return backend;
	}

	/** A user name no other test uses. */
	protected static String newUser(String name) {
		return name + "-" + UUID.randomUUID().toString().substring(0, 8) + "@example.com";
	}

	@Before
	public void pointAppAtBackend() {
		app = RuntimeEnvironment.getApplication();
		// Reports external storage as mounted so the app's file code finds storage available.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Calling backend() here starts BackendStandIn on the first test and reuses its port
		// afterwards.
		SettingsManager.setServiceApi(app, new ServiceApi("http", "127.0.0.1", backend().getPort(), "api"));
	}

	@After
	public void dropAppState() throws Exception {
		// Services are destroyed before the singletons they may use are cleared.
		for (Service s : services.values())
			s.onDestroy();
		ServiceProxyManager.teardown();
		// Resets the modes after teardown so the next test starts from DEFAULT service mode and
		// CLOAK proxy mode.
		ServiceProxyManager.setServiceMode(ServiceProxyManager.ServiceMode.DEFAULT);
		ServiceProxyManager.setProxyMode(ServiceProxyManager.ProxyMode.CLOAK);
		ApiHelper.teardown();
		MessageHelper.tearDown();
		clearStatic(SettingsManager.class, "currentUserProfile");
		clearStatic(TransactionCache.class, "instance");
		clearStatic(BoxSessionHelper.class, "instance");
		clearStatic(HttpUtils.class, "instance");
		clearStatic(com.belvivik.ws.client.util.CommonAuthenticator.class, "instance");
		clearStatic(LocalBroadcastManager.class, "mInstance"); // holds the receivers of this test's screens
		clearStatic(com.facebook.Session.class, "activeSession");
		clearStatic(com.belvivik.ui.LocalLoginActivity.class, "failedAttemptCount");
		clearStatic(com.belvivik.ui.OperationActivity.class, "lastActive");
	}

	private static void clearStatic(Class<?> c, String name) throws Exception {
		Field f = c.getDeclaredField(name);
		f.setAccessible(true);
		// Reference fields become null and numeric primitives zero; setAccessible lets private
		// fields be written. getDeclaredField finds only fields declared on that exact class, not
		// inherited ones.
		f.set(null, f.getType().isPrimitive() ? (f.getType() == long.class ? (Object) 0L : (Object) 0) : null);
	}

	/** Runs each service start the app has asked for, on one instance per service class. */
	protected int runStartedServices() {
		int n = 0;
		Intent intent;
		// Drains every recorded start, including starts that a service makes while this loop runs.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			String cls = intent.getComponent().getClassName();
			Service s = services.get(cls);
			try {
				if (s == null) {
					// Created once per class, with onCreate run, and reused for later starts of
					// that class until the test ends.
					s = org.robolectric.Robolectric.buildService(
							Class.forName(cls).asSubclass(Service.class)).create().get();
					services.put(cls, s);
				}
			} catch (ClassNotFoundException e) {
				throw new AssertionError(e);
			}
			// Android's FileObserver ignores a missing folder; Robolectric's throws, so the public
			// folder that CloakService watches is made first.
			CloakUtils.getDir(app, true).mkdirs();
			// Flags are 0, and each call gets a new, increasing start id.
			s.onStartCommand(intent, 0, ++startId);
			n++;
		}
		return n;
	}

	/** A user who signed up and verified the address, not signed in yet. */
	protected String verifiedUser(String name) {
		String u = newUser(name);
		// Signs up through the same operation the app uses and requires status 0.
		Intent i = Operations.createIntent(app, "signup", null).putExtra(Constants.EX_USERNAME, u)
				.putExtra(Constants.EX_PASSWORD, PASSWORD);
		assertEquals(0, status(startOperation(app, i, "signup")));
		Intent v = Operations.createIntent(app, "email_verify", null).putExtra(Constants.EX_EMAIL, u)
				.putExtra(Constants.EX_VERIFICATION_CODE, backend().verificationCode(u));
		assertEquals(0, status(startOperation(app, v, "email_verify")));
		return u;
	}

	/** A verified user with a certificate kept by the server; the app stays signed in as that user. */
	protected String signedIn(String name) {
		String u = verifiedUser(name);
		// Login is expected to return 7009 for a user with no certificate; only after that must
		// create_certificate return 0.
		assertEquals(7009, login(u));
		assertEquals(0, status(startOperation(app, CloakOperations.createIntent(app, "create_certificate", null),
				"create_certificate")));
		return u;
	}

	/** Signs in with the password, as the login screen does; the operation's status. */
	protected int login(String u) {
		Intent l = CloakOperations.createIntent(app, "login", null).putExtra(Constants.EX_USERNAME, u)
				.putExtra(Constants.EX_PASSWORD, PASSWORD).putExtra(Constants.EX_PROVIDER, "login_belvivik");
		return status(startOperation(app, l, "login"));
	}

	/** Signs in as the account on the Dropbox or Box stand-in's sign-in screen, which the app started last. */
	protected void signInOnStandIn(Class<? extends android.app.Activity> screen, String account) {
		// Must be called right after the app opens the sign-in screen, because it takes the newest
		// started intent.
		Intent i = shadowOf(app).getNextStartedActivity();
		assertEquals(screen.getName(), i.getComponent().getClassName());
		android.app.Activity a = org.robolectric.Robolectric.buildActivity(screen, i).setup().get();
		((android.widget.EditText) a.findViewById(android.R.id.edit)).setText(account);
		a.findViewById(android.R.id.button1).performClick();
	}

	protected static int status(Intent result) {
		// Gives -1 when the result has no status, so a check expecting 0 fails.
		return result.getIntExtra(Constants.EX_STATUS, -1);
	}

	/** Lets the main looper run (with time moving on a little), with the services the app starts. */
	protected void settle() {
		// Services run both before and after the looper idles, so a service started by a looper
		// task also runs within the same settle; the looper clock moves on 200 ms each time.
		runStartedServices();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		runStartedServices();
	}

	/** Sends an operation straight to a service, as the app's screens do. */
	protected Intent startOperation(Context ctx, Intent op, String action) {
		List<Intent> got = listen(action);
		// Sends the operation with startService; it is run later by runStartedServices inside
		// await.
		ctx.startService(op);
		return await(got, action);
	}

	/** Starts collecting the result broadcasts of an operation; hand the list to await. */
	protected List<Intent> listen(String action) {
		final List<Intent> got = new ArrayList<>();
		// The receiver is never unregistered; it goes away when teardown drops the broadcast
		// manager instance. The filter matches broadcasts whose action is the operation name.
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				got.add(intent);
			}
		}, new IntentFilter(action));
		return got;
	}

	/** Waits (up to 30 s) for a result broadcast, running the services and the main looper meanwhile. */
	protected Intent await(List<Intent> got, String action) {
		// A wall-clock limit, separate from the looper time that settle moves forward.
		long end = System.currentTimeMillis() + 30000;
		while (got.isEmpty()) {
			if (System.currentTimeMillis() > end)
				fail("No result for " + action);
			settle();
			// Sleeps only while nothing has arrived, giving work on other threads real time to
			// finish.
			if (got.isEmpty())
				sleep(20);
		}
		// Takes the oldest result; any later broadcast for the same action stays in the list.
		return got.remove(0);
	}

	protected static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns early instead of throwing.
			Thread.currentThread().interrupt();
		}
	}
}
