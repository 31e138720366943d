package seltato;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seccommerce.secauthenticator.SecAuthenticator;
import stubs.CardTerminalStandIn;
import stubs.OcspResponder;
import stubs.SecRouterStandIn;
import stubs.SimulatedStarcos;
import stubs.TestPki;

/** The SecRouter client and the program's start against the SecRouter, OCSP and card stand-ins. */
public class SecAuthenticatorTest {

	static TestPki pki;
	static OcspResponder ocsp;
	static SecRouterStandIn router;
	static File dir, routerCert;
	/**
	 * rsa keys the card's authentication slot and, in most tests, the encryption slot; ec serves
	 * as a second encryption key.
	 */
	static KeyPair rsa = TestPki.keyPair("RSA"), ec = TestPki.keyPair("EC");
	static X509Certificate authCert, encCert;

	@BeforeClass
	public static void start() throws Exception {
		pki = new TestPki();
		ocsp = new OcspResponder(pki, 0);
		KeyPair tls = TestPki.keyPair("RSA");
		X509Certificate tlsCert = pki.issue("CN=127.0.0.1", tls.getPublic(), ocsp.url(), null, false, "localhost");
		router = new SecRouterStandIn(0, tls.getPrivate(), tlsCert, pki.ca);
		dir = Files.createTempDirectory("secauth").toFile();
		routerCert = new File(dir, "secrouter.der");
		Files.write(routerCert.toPath(), tlsCert.getEncoded());
		authCert = pki.issue("CN=Card auth", rsa.getPublic(), ocsp.url(), null, false);
		encCert = pki.issue("CN=Card enc", rsa.getPublic(), null, null, false);
	}

	@AfterClass
	public static void stop() {
		router.stop();
		ocsp.stop();
	}

	/**
	 * Loads the authentication certificate into slot 0x81 with the rsa private key, and the
	 * encryption certificate into 0x82 with encKey; the card PIN is 123456.
	 */
	static void insert(X509Certificate auth, KeyPair encKey, X509Certificate enc) throws Exception {
		SimulatedStarcos card = new SimulatedStarcos(new byte[] { 2, 0, 0, 8 }, "123456");
		card.putKey(0x81, rsa.getPrivate(), 0xC500, auth.getEncoded());
		card.putKey(0x82, encKey.getPrivate(), 0xC200, enc.getEncoded());
		CardTerminalStandIn.card = card;
	}

	static void pin(String typed) {
		// Replaces System.in; each line of typed is one PIN answer, and an empty string gives no
		// input at all.
		System.setIn(new ByteArrayInputStream(typed.getBytes()));
	}

	/**
	 * Key and value pairs override the defaults, and a null value removes the key, so "port", null
	 * leaves no port.
	 */
	static Properties settings(String... kv) {
		Properties p = new Properties();
		p.setProperty("host", "localhost");
		p.setProperty("port", Integer.toString(router.port()));
		p.setProperty("trustedCertificate.0", routerCert.getPath());
		p.setProperty("dataDir", dir.getPath());
		for (int i = 0; i < kv.length; i += 2)
			if (kv[i + 1] == null)
				p.remove(kv[i]);
			else
				p.setProperty(kv[i], kv[i + 1]);
		return p;
	}

	/**
	 * Builds a client from those settings with the given session ID; the other constructor
	 * arguments stay null.
	 */
	static SecAuthenticator2 client(String sessionId, String... kv) throws Exception {
		return new SecAuthenticator2(new SecAuthenticator(), null, settings(kv), null, null, null, sessionId, null);
	}

	@Test
	public void programLogsInWithCard() throws Exception {
		insert(authCert, rsa, encCert);
		pin("123456\n");
		int before = router.cookies.size();
		// A successful run returns 0, and the router stores one more cookie.
		assertEquals(0, new SecAuthenticator().run(settings()));
		assertEquals(before + 1, router.cookies.size());
	}

	@Test
	public void startReadsArchiveAndPriorityPropertiesAndNeedsPort() throws Exception {
		java.util.List<String> logged = new java.util.ArrayList<>();
		java.util.logging.Handler h = new java.util.logging.Handler() {
			public void publish(java.util.logging.LogRecord r) {
				logged.add(r.getMessage());
			}
			public void flush() {}
			public void close() {}
		};
		java.util.logging.Logger.getLogger("seltato").addHandler(h);
		SecAuthenticator2 sa2;
		try {
			// Without a port the client still constructs, but logs message 93130001.
			sa2 = client(null, "language", "en", "port", null);
		} finally {
			java.util.logging.Logger.getLogger("seltato").removeHandler(h);
		}
		assertTrue(logged.contains("Message: " + Messages.get(93130001)));
		// The header bar is on although these settings do not set it; the language comes from the
		// settings.
		assertTrue(sa2.getSettings().hasHeaderBar());
		assertEquals("en", sa2.getSettings().getLanguage());
	}

	@Test
	public void cancelledPinNotifiesRouterAndEndsProgram() throws Exception {
		insert(authCert, rsa, encCert);
		pin("");
		// Empty input counts as a cancelled PIN: run returns 2, and the last message the router
		// received is a cancelled UserNotification.
		assertEquals(2, new SecAuthenticator().run(settings()));
		ProtocolMessage last = router.received.get(router.received.size() - 1);
		assertTrue(last instanceof UserNotification && ((UserNotification) last).isCanceled());
	}

	@Test
	public void refusedSignatureFailsLogin() throws Exception {
		// The authentication certificate holds a public key other than the card's signing key, so
		// the signature does not match it and login fails.
		insert(pki.issue("CN=Other key", TestPki.keyPair("RSA").getPublic(), null, null, false), rsa, encCert);
		pin("123456\n");
		SecAuthenticator2 sa2 = client(null);
		try {
			sa2.authenticate(null, false);
			fail();
		} catch (AuthException e) {
			assertEquals("The signature is invalid.", e.getMessage());
		}
		pin("123456\n");
		// With the same card and a new PIN, tryLogin returns true instead of throwing.
		assertTrue(client(null).tryLogin(null));
	}

	/**
	 * Copies every entry of the program archive and adds the test CA as ca/test.der, so the client
	 * can build a chain to the router certificate without a trusted-certificate setting.
	 */
	static JarResource archiveWithCa() throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(new FileUtil().readResource("SecAuthenticator.jar")));
				ZipOutputStream out = new ZipOutputStream(bytes)) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(in.readAllBytes());
			}
			out.putNextEntry(new ZipEntry("ca/test.der"));
			out.write(pki.ca.getEncoded());
		}
		return new JarResource(bytes.toByteArray());
	}

	@Test
	public void tlsCheckOfSecRouter() throws Exception {
		insert(authCert, rsa, encCert);
		// other.der holds the card's encryption certificate, not the router's, so the
		// trusted-certificate check fails.
		Files.write(new File(dir, "other.der").toPath(), encCert.getEncoded());
		SecAuthenticator2 untrusted = client(null, "trustedCertificate.0", new File(dir, "other.der").getPath());
		try {
			untrusted.authenticate(null, false);
			fail();
		} catch (AuthException e) {
			// The expected text ends with a space.
			assertEquals("SecRouter sent untrusted certificate ", e.getMessage());
		}
		// Removing trustedCertificate.0 and adding the CA to the archive lets the chain check
		// accept the router.
		SecAuthenticator2 chain = client(null, "trustedCertificate.0", null);
		chain.setJarResource(archiveWithCa());
		pin("123456\n");
		assertNotNull(chain.authenticate(null, false));
		// the common name 127.0.0.1 does not count beside the DNS name localhost, whether the host
		// comes from the settings or from the caller
		for (SecAuthenticator2 wrongHost : new SecAuthenticator2[] { client(null, "trustedCertificate.0", null, "host", "127.0.0.1"),
				new SecAuthenticator2(new SecAuthenticator(), null, settings("trustedCertificate.0", null), "127.0.0.1", null, null, null, null) }) {
			// Each wrong-host client also gets the CA archive, so only the host name check can
			// fail.
			wrongHost.setJarResource(archiveWithCa());
			try {
				wrongHost.authenticate(null, false);
				fail();
			} catch (AuthException e) {
				assertTrue(e.getMessage().startsWith("SecRouter's certificate not accepted"));
			}
		}
	}

	@Test
	public void secSignIdLogin() throws Exception {
		SecAuthenticator2 sa2 = client("s1");
		int sent = router.received.size();
		// An empty user, an empty host or a null port returns null and sends nothing to the
		// router.
		assertNull(sa2.loginWithSecSignId("", "id.example", 443));
		assertNull(sa2.loginWithSecSignId("alice", "", 443));
		assertNull(sa2.loginWithSecSignId("alice", "id.example", null));
		assertEquals(sent, router.received.size());
		assertNotNull(sa2.loginWithSecSignId("alice", "id.example", 443));
		// The state stays PENDING until the router decides; queryLoginState(true) then returns
		// ACCEPTED with a cookie the router knows.
		assertEquals(LoginStateResponse.PENDING, sa2.queryLoginState(false).getState());
		router.decide("s1", true);
		LoginStateResponse accepted = sa2.queryLoginState(true);
		assertEquals(LoginStateResponse.ACCEPTED, accepted.getState());
		assertTrue(router.cookies.contains(accepted.getCookie()));
		// The accepted ID is stored in the data directory, where both loadSecSignId and
		// resolveSecSignId find it.
		assertEquals("alice", sa2.loadSecSignId());
		assertEquals("alice", SeltaToConnection.resolveSecSignId(dir.getPath()));
		SecAuthenticator2 other = client("s2");
		other.loginWithSecSignId("bob", "id.example", 443);
		other.cancelLogin();
		// Cancelling makes the next query report CANCELED.
		assertEquals(LoginStateResponse.CANCELED, other.queryLoginState(false).getState());
		// reportError sends a UserNotification carrying the given text.
		other.reportError("broken");
		ProtocolMessage last = router.received.get(router.received.size() - 1);
		assertEquals("broken", ((UserNotification) last).getErrorMessage());
	}

	@Test
	public void signEncryptAndDecryptWithCard() throws Exception {
		// Runs once with an RSA and once with an EC encryption key, issuing a new encryption
		// certificate each time.
		for (KeyPair encKey : new KeyPair[] { rsa, ec }) {
			X509Cert enc = new X509Cert(pki.issue("CN=Card enc", encKey.getPublic(), null, null, false).getEncoded());
			insert(authCert, encKey, enc.getCertificate());
			pin("123456\n");
			SecAuthenticator2 sa2 = client(null);
			byte[] data = "Vertrag".getBytes();
			Signature v = Signature.getInstance("SHA256withRSA");
			// The signature must verify with SHA256withRSA against the key of the client's first
			// certificate.
			v.initVerify(sa2.getCertificates()[0].getCertificate().getPublicKey());
			v.update(data);
			assertTrue(v.verify(sa2.signData(data, false)));
			// Data encrypted by the client decrypts back to the same bytes, and the certificate
			// has more than 3600 days left.
			assertArrayEquals(data, sa2.decrypt(sa2.encrypt(data), true));
			assertTrue(sa2.getDaysUntilCertExpiry() > 3600);
			// Data encrypted only for the authentication certificate cannot be decrypted; the
			// error names the issuer and serial of the encryption certificate.
			byte[] other = EncryptionUtil.encrypt(data, new byte[][] { authCert.getEncoded() }, null, 128);
			try {
				sa2.decrypt(other, true);
				fail();
			} catch (AuthException e) {
				assertTrue(e.getMessage().endsWith("issuer=" + enc.getIssuer().getName() + ", SN=" + enc.getSerialNumber()));
			}
		}
		// a card limited to 99 signatures per PIN has the PIN entered again for the 100th
		SimulatedStarcos limited = new SimulatedStarcos(new byte[] { 2, 0, 0, 9 }, "123456");
		limited.putKey(0x81, rsa.getPrivate(), 0xC500, authCert.getEncoded());
		CardTerminalStandIn.card = limited;
		// Two PIN lines: one for the first signature and one for the renewed entry.
		pin("123456\n123456\n");
		SecAuthenticator2 sa2 = client(null);
		// All 100 signatures in a row must succeed.
		for (int i = 0; i < 100; i++)
			sa2.signData(new byte[] { (byte) i }, false);
	}
}
