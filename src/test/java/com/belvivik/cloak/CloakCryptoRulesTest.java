/*
 * Checks the crypto rules that the file jobs rely on, with no server: licences built by
 * CryptoEngine, the cloak file round trip through CloakFileManager, CloakFileInputStream's skip
 * and reset, and the JSON round trip of ServiceResult. key makes a secret certificate whose id is
 * set to the given name. lock and unlock pair LicenseCommand's prepareToLock and prepareToUnlock
 * with createLicense and unlockLicense: the creator's private certificate locks, and its public
 * half is given back on unlock to check the licence.
 */
package com.belvivik.cloak;

import static org.junit.Assert.*;

import com.belvivik.cloak.util.CloakFileInputStream;
import com.belvivik.cloak.util.CloakFileManager;
import com.belvivik.cloak.util.CloakObjectException;
import com.belvivik.security.AccessRights;
import com.belvivik.security.Certificate;
import com.belvivik.security.CryptoEngine;
import com.belvivik.security.License;
import com.belvivik.security.LicenseCommand;
import com.belvivik.util.JsonUtil;
import com.belvivik.ws.parameter.ServiceResult;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

/** The rules the file jobs rest on: key licences, the cloak file round trip, its reader, the JSON of results. */
@RunWith(RobolectricTestRunner.class)
public class CloakCryptoRulesTest {

	private final CryptoEngine ce = CryptoEngine.getInstance();

	private Certificate key(String id, String pass) throws Exception {
		Certificate c = ce.createSecretCert(id, pass, null);
		// The id is set after creation so that licences and recipient maps can refer to the
		// certificate by that name.
		c.setId(id);
		return c;
	}

	private License lock(Certificate creator, Certificate recipient, Date expiry, byte[] data) throws Exception {
		LicenseCommand cmd = new LicenseCommand();
		// A KEY licence on resource doc for the recipient's public certificate, made with full
		// rights; the creator's pass is always pa, so only alice can act as creator in these
		// tests, and a null expiry still opens.
		cmd.prepareToLock(License.LicenseType.KEY, "doc", recipient.getPublicCert(), creator, "pa", null, expiry, AccessRights.full(), data);
		return ce.createLicense(cmd);
	}

	private byte[] unlock(License lic, Certificate recipient, String pass, Certificate creator) throws Exception {
		LicenseCommand cmd = new LicenseCommand();
		// The recipient's private certificate and pass open the licence, and the creator's public
		// certificate is passed along to check it.
		cmd.prepareToUnlock(lic, recipient, creator.getPublicCert(), pass);
		return ce.unlockLicense(cmd);
	}

	@Test
	public void licenceOpensForItsRecipientOnlyAndNotOnceExpired() throws Exception {
		Certificate alice = key("alice", "pa"), bob = key("bob", "pb"), carol = key("carol", "pc");
		byte[] secret = "document key".getBytes("UTF-8");
		assertArrayEquals(secret, unlock(lock(alice, bob, null, secret), bob, "pb", alice));
		try {
			// carol is not the recipient, so the unlock must throw CryptoEngineException.
			unlock(lock(alice, bob, null, secret), carol, "pc", alice);
			fail("a stranger's key opened the licence");
		} catch (CryptoEngine.CryptoEngineException expected) {
		}
		try {
			// An expiry one minute in the past makes the unlock fail, with LicenseExpiredException
			// as the cause of the engine's exception.
			unlock(lock(alice, bob, new Date(System.currentTimeMillis() - 60000), secret), bob, "pb", alice);
			fail("an expired licence opened");
		} catch (CryptoEngine.CryptoEngineException expected) {
			assertTrue(expected.getCause() instanceof CryptoEngine.LicenseExpiredException);
		}
	}

	@Test
	public void cloakedFileOpensForBothRecipientsAndNotForAStranger() throws Exception {
		Certificate alice = key("alice", "pa"), bob = key("bob", "pb"), carol = key("carol", "pc");
		File dir = RuntimeEnvironment.getApplication().getCacheDir();
		File src = new File(dir, "src.bin");
		byte[] data = new byte[600000];
		// The fixed seed 7 makes every run cloak the same 600000 bytes.
		new java.util.Random(7).nextBytes(data);
		Files.write(src.toPath(), data);
		// LinkedHashMap keeps alice before bob, each by public certificate; carol is left out.
		Map<String, Certificate> recipients = new LinkedHashMap<>();
		recipients.put("alice", alice.getPublicCert());
		recipients.put("bob", bob.getPublicCert());
		File clk = new File(dir, "a.clk");
		// alice cloaks src into a.clk and records a.bin as the name the file is restored under.
		new CloakFileManager("alice", null, alice, "pa").cloakFile(src, clk, "a.bin", recipients);
		for (String[] who : new String[][] {{"alice", "pa"}, {"bob", "pb"}}) {
			File out = new File(dir, who[0]);
			out.mkdir();
			// Each recipient opens the file with its own certificate and pass, checked against
			// alice's public certificate, and gets a.bin back byte for byte in a folder named
			// after it.
			new CloakFileManager(who[0], null, who[0].equals("alice") ? alice : bob, who[1]).uncloakFile(clk, out.getPath(), alice.getPublicCert(), null);
			assertArrayEquals(data, Files.readAllBytes(new File(out, "a.bin").toPath()));
		}
		try {
			// carol has no licence in the file, so uncloakFile throws CloakObjectException.
			new CloakFileManager("carol", null, carol, "pc").uncloakFile(clk, dir.getPath(), alice.getPublicCert(), null);
			fail("a stranger opened the file");
		} catch (CloakObjectException expected) {
		}
		// A file cut short on its way, as another app hands it over, is refused rather than waited on.
		byte[] whole = Files.readAllBytes(clk.toPath());
		// The read runs on its own thread with a 20 s limit, so a reader that blocks on the
		// missing last 1000 bytes fails the test with a timeout instead of hanging it.
		Future<?> read = Executors.newSingleThreadExecutor().submit(
				() -> CloakFileManager.getCloakData(new ByteArrayInputStream(Arrays.copyOf(whole, whole.length - 1000))));
		try {
			read.get(20, TimeUnit.SECONDS);
			fail("a truncated file was read");
		} catch (ExecutionException expected) {
			// getCloakData must throw CloakObjectException, which reaches the test wrapped in
			// ExecutionException.
			assertTrue(expected.getCause() instanceof CloakObjectException);
		}
	}

	@Test
	public void cloakFileReaderResetsAndStopsSkippingAtTheEnd() throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "five");
		Files.write(f.toPath(), new byte[] {1, 2, 3, 4, 5});
		CloakFileInputStream in = new CloakFileInputStream(f);
		// On the five-byte file, skip(3) moves to offset 3, skip(10) can only pass the 2 bytes
		// left, and at the end skip answers -1 rather than 0.
		assertEquals(3, in.skip(3));
		assertEquals(2, in.skip(10));
		assertEquals(-1, in.skip(1));
		in.close();
		// reset after close starts the reader over, so the next read gives the first byte, 1.
		in.reset();
		assertEquals(1, in.read());
		in.close();
	}

	@Test
	public void serviceResultKeepsItsFieldsAndIgnoresUnknownOnes() {
		ServiceResult r = new ServiceResult();
		r.setStatus(1009);
		r.setRequestId("r1");
		// A field named later is spliced in before the closing brace; parsing must ignore it and
		// keep status 1009 and request id r1.
		String json = JsonUtil.toJsonString(r).replaceFirst("\\}$", ",\"later\":true}");
		ServiceResult back = JsonUtil.forJsonString(json, ServiceResult.class);
		assertEquals(1009, back.getStatus());
		assertEquals("r1", back.getRequestId());
	}
}
