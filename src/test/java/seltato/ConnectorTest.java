package seltato;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JTextField;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import seccommerce.secauthenticator.SecAuthenticator;
import stubs.KonnektorStandIn;
import stubs.SecRouterStandIn;
import stubs.TestPki;

/** Cards at a Konnektor and the Konnektor settings, against the Konnektor and SecRouter stand-ins. */
public class ConnectorTest {

	static TestPki pki;
	static KonnektorStandIn konnektor;
	static SecRouterStandIn router;
	static X509Certificate tlsCert;
	static File dir, routerCert;

	@BeforeClass
	public static void start() throws Exception {
		pki = new TestPki();
		KeyPair tls = TestPki.keyPair("RSA");
		tlsCert = pki.issue("CN=localhost", tls.getPublic(), null, null, false, "localhost");
		// Port 0 is given here; the router's actual port is read back through port() when the
		// client is built. The credentials match the basic auth user and password set in
		// configure.
		konnektor = new KonnektorStandIn(pki, 0, "konnektor:geheim", tls.getPrivate(), tlsCert);
		router = new SecRouterStandIn(0, tls.getPrivate(), tlsCert);
		dir = Files.createTempDirectory("connector").toFile();
		routerCert = new File(dir, "tls.der");
		// The DER file becomes trustedCertificate.0 for every client.
		Files.write(routerCert.toPath(), tlsCert.getEncoded());
	}

	@AfterClass
	public static void stop() {
		konnektor.stop();
		router.stop();
	}

	/**
	 * Each call builds a new SecAuthenticator2 over the same dataDir, so a later client sees what
	 * an earlier one saved, which is how a restart is simulated.
	 */
	static SecAuthenticator2 client() throws Exception {
		Properties p = new Properties();
		p.setProperty("port", Integer.toString(router.port()));
		p.setProperty("trustedCertificate.0", routerCert.getPath());
		p.setProperty("dataDir", dir.getPath());
		return new SecAuthenticator2(new SecAuthenticator(), null, p, null, null, null, null, null);
	}

	static void configure(CardReader r) throws Exception {
		r.setConnectorEnabled(true);
		r.setConnectorUrl(konnektor.url());
		r.setMandantId("m1");
		r.setClientSystemId("cs1");
		r.setWorkplaceId("wp1");
		r.setBasicAuthUser("konnektor");
		r.setBasicAuthPassword("geheim");
		r.setTlsCertBytes(tlsCert.getEncoded());
	}

	@Test
	public void programLogsInWithCardAtKonnektorAfterRestart() throws Exception {
		SecAuthenticator2 first = client();
		configure(first.getCardReader());
		first.saveConfig();
		// A second client with the same dataDir stands for the restart; it must load the saved
		// Konnektor URL.
		SecAuthenticator2 sa2 = client();
		assertEquals(konnektor.url(), sa2.getCardReader().getConnectorUrl());
		ConnectionState card = sa2.getConnectionState();
		assertEquals("SMC-B ICCSN=80276883110000100001", card.getDescription());
		assertEquals("Card terminal CT1, slot 1", card.getTerminalName());
		// The list is cleared so that only the PIN checks caused by authenticate are counted.
		konnektor.verified.clear();
		String cookie = sa2.authenticate(null, false);
		assertTrue(router.cookies.contains(cookie));
		// Logging in verifies only the SMC PIN.
		assertEquals(List.of("PIN.SMC"), konnektor.verified);
	}

	static String subject(byte[] der) throws Exception {
		return new X509Cert(der).getSubject().getName();
	}

	/**
	 * fail() throws AssertionError, an Error that the Exception catch does not take, so a call
	 * that succeeds still fails the test.
	 */
	static void refused(String message, TestCall call) {
		try {
			call.run();
			fail();
		} catch (Exception e) {
			assertEquals(message, e.getMessage());
		}
	}

	/**
	 * Lets lambdas and method references that throw checked exceptions be passed to refused.
	 */
	interface TestCall {
		void run() throws Exception;
	}

	@Test
	public void connectorCardReadsCertificatesAndRefusesLocalOperations() throws Exception {
		CardReader r = new CardReader();
		configure(r);
		SmartCard[] cards = new ConnectorService(r).getCards();
		ConnectorCard smcb = new ConnectorCard(cards[0]), hba = new ConnectorCard(cards[1]);
		assertTrue(subject(smcb.readSignatureCertificate()).endsWith("CN=SMC-B C.SIG"));
		assertTrue(subject(hba.readSignatureCertificate()).endsWith("CN=HBA C.QES"));
		assertTrue(subject(hba.readAuthCertificate()).endsWith("CN=HBA C.AUT"));
		assertTrue(subject(hba.readEncryptionCertificate()).endsWith("CN=HBA C.ENC"));
		assertTrue(hba.verifyPinEntry(null));
		assertEquals("PIN.CH", konnektor.verified.get(konnektor.verified.size() - 1));
		assertEquals(5, hba.generateRandom(5).length);
		List<byte[]> enc = konnektor.cards.get("HBA-1").certs.get("C.ENC");
		enc.add(enc.get(0));
		refused("2 C.ENC certificates received from the connector for card handle HBA-1 instead of 1.", hba::readEncryptionCertificate);
		enc.clear();
		refused("0 C.ENC certificates received from the connector for card handle HBA-1 instead of 1.", hba::readEncryptionCertificate);
		// Qualified signing, decryption and non-secure PIN checks must all be refused for a card
		// reached through the Konnektor.
		String qualified = "Qualified signature only possible with a locally attached card reader.";
		refused(qualified, () -> hba.signQualifiedWithHash(new byte[32], null, null, true, null));
		refused(qualified, () -> hba.signQualifiedWithPinEntry(new byte[1], null, null, true, null));
		refused("Decryption only possible with a locally attached card reader.", () -> hba.decrypt(new byte[1]));
		refused("Qualified signature PIN verify only possible with a locally attached card reader.", () -> hba.verifyPin(new byte[1]));
		refused("Only secure PIN entry allowed to verify the authentication PIN of a card in a card reader connected to the connector.",
				() -> hba.verifySecurePin(new byte[1]));
	}

	/** The program context with the user's file choice given. */
	static class Context extends BaseAuthenticator implements SeltaToListener {
		/**
		 * The file the next chooseFile call returns; null stands for a cancelled choice.
		 */
		File chosen;

		Context() throws Exception {
			// Uses its own dataDir under the temp directory, separate from the SecAuthenticator2
			// clients.
			super(new Settings(new PropertySource(), props()), null, null, "SecAuthenticator.jar", null);
		}

		static Properties props() {
			Properties p = new Properties();
			p.setProperty("dataDir", new File(dir, "panel").getPath());
			return p;
		}

		@Override
		public FileSelection chooseFile(String extensions, String directory, String title) {
			return new FileSelection() {
				public String getDirectory() {
					// The directory carries a trailing separator, so the panel can append the file
					// name directly.
					return chosen == null ? null : chosen.getParent() + File.separator;
				}

				public String getFileName() {
					return chosen == null ? null : chosen.getName();
				}
			};
		}
	}

	static Object field(ConnectorSettingsPanel panel, String name) throws Exception {
		// Reads private fields of the panel so the tests can click its buttons and read its
		// labels.
		Field f = ConnectorSettingsPanel.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(panel);
	}

	/**
	 * doClick runs the button's action listeners on the calling thread, so effects are visible on
	 * the next line.
	 */
	static void click(ConnectorSettingsPanel panel, String button) throws Exception {
		((AbstractButton) field(panel, button)).doClick();
	}

	static String text(ConnectorSettingsPanel panel, String label) throws Exception {
		return ((JLabel) field(panel, label)).getText();
	}

	@Test
	public void settingsPanelLoadsClearsAndSaves() throws Exception {
		Context ctx = new Context();
		configure(ctx.getCardReader());
		List<String> done = new ArrayList<>();
		// The first argument is a callback that records "done" here; whether it has run shows
		// whether a save or cancel completed.
		ConnectorSettingsPanel panel = new ConnectorSettingsPanel(() -> done.add("done"), ctx, ctx, null, null, true);
		assertEquals(konnektor.url(), ((JTextField) field(panel, "connectorUrlField")).getText());
		// The status label shows the pinned certificate's expiry date in the yyyy-MM-dd format.
		String expiry = "Gültig bis " + new SimpleDateFormat("yyyy-MM-dd").format(tlsCert.getNotAfter()) + ".";
		assertEquals(expiry, text(panel, "tlsCertStatus"));
		// Unchecking disables the Konnektor fields; the second click re-enables them before the
		// rest of the test.
		click(panel, "useConnectorCheck");
		assertFalse(((JCheckBox) field(panel, "useConnectorCheck")).isSelected());
		assertFalse(((JTextField) field(panel, "mandantField")).isEnabled());
		click(panel, "useConnectorCheck");
		// With the certificate cleared, the status says every certificate is accepted.
		click(panel, "tlsCertClearButton");
		assertEquals("Jedes wird akzeptiert.", text(panel, "tlsCertStatus"));
		ctx.chosen = new File(dir, "not-a-cert.der");
		// A two-byte file is not a certificate, so loading it leaves the status unchanged.
		Files.write(ctx.chosen.toPath(), new byte[] { 1, 2 });
		click(panel, "tlsCertLoadButton");
		assertEquals("Jedes wird akzeptiert.", text(panel, "tlsCertStatus"));
		ctx.chosen = routerCert;
		click(panel, "tlsCertLoadButton");
		assertEquals(expiry, text(panel, "tlsCertStatus"));
		// Builds a PKCS12 file in memory holding a client key and certificate, protected by the
		// password "pw".
		KeyPair kp = TestPki.keyPair("RSA");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("client", kp.getPrivate(), "pw".toCharArray(), new Certificate[] { pki.issue("CN=client", kp.getPublic(), null, null, false) });
		ByteArrayOutputStream p12 = new ByteArrayOutputStream();
		ks.store(p12, "pw".toCharArray());
		ctx.chosen = new File(dir, "client.p12");
		Files.write(ctx.chosen.toPath(), p12.toByteArray());
		click(panel, "clientAuthLoadButton");
		((JTextField) field(panel, "clientAuthPasswordField")).setText("wrong");
		// With the wrong password, save is refused: the callback does not run and the loaded key
		// bytes are discarded.
		click(panel, "saveButton");
		assertTrue(done.isEmpty());
		assertNull(field(panel, "clientAuthKeyBytes"));
		// The key has to be loaded again because the failed save cleared it.
		click(panel, "clientAuthLoadButton");
		((JTextField) field(panel, "clientAuthPasswordField")).setText("pw");
		click(panel, "saveButton");
		// With the correct password, save completes and the settings reach the card reader.
		assertEquals(List.of("done"), done);
		assertTrue(ctx.getCardReader().isConnectorEnabled());
		assertArrayEquals(tlsCert.getEncoded(), ctx.getCardReader().getTlsCertBytes());
		assertArrayEquals(p12.toByteArray(), ctx.getCardReader().getClientAuthKeyBytes());
		// A fresh Context reading the same dataDir must find the client key, which shows the save
		// was persisted.
		assertTrue(new Context().getCardReader().getClientAuthKeyBytes() != null);
		// A reopened panel shows the saved client key's expiry in its status.
		ConnectorSettingsPanel reopened = new ConnectorSettingsPanel(() -> done.add("cancel"), ctx, ctx, null, null, true);
		assertTrue(text(reopened, "clientAuthStatus").startsWith("Gültig bis "));
		// a cancelled file choice keeps the loaded key
		ctx.chosen = null;
		click(reopened, "clientAuthLoadButton");
		assertTrue(text(reopened, "clientAuthStatus").startsWith("Gültig bis "));
		assertNotNull(field(reopened, "clientAuthKeyBytes"));
		// Cancel runs the same callback, which records "cancel" after the earlier "done".
		click(reopened, "cancelButton");
		assertEquals(List.of("done", "cancel"), done);
	}
}
