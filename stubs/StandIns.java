/*
 * Starts the stand-ins for a run of the program: a test PKI, the OCSP responder, the SecRouter and
 * the files the program and the card stand-in read, all in one folder:
 *   ca.der, secrouter.der (the TLS certificate of the SecRouter and the Konnektor, for localhost),
 *   card.p12 (the card's keys and certificates, password "standin"; with "ec" the encryption key
 *   is an EC key) and SecAuthenticator.jar (the program's resource archive with the test CA as
 *   ca/standin-ca.der, for runs that validate the SecRouter's chain).
 * Arguments: [folder] [SecRouter port] [OCSP port] [Konnektor port] [ec]; defaults target/standin
 * 8443 8088 8089. The Konnektor takes basic-auth user "konnektor", password "standin".
 * The console stands in for the SecSign ID app: type accept or deny for a pending login.
 */
package stubs;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class StandIns {

	public static void main(String[] args) throws Exception {
		File dir = new File(args.length > 0 ? args[0] : "target/standin");
		int routerPort = args.length > 1 ? Integer.parseInt(args[1]) : 8443, ocspPort = args.length > 2 ? Integer.parseInt(args[2]) : 8088;
		int konnektorPort = args.length > 3 ? Integer.parseInt(args[3]) : 8089;
		boolean ec = args.length > 4 && args[4].equals("ec");
		TestPki pki = new TestPki();
		OcspResponder ocsp = new OcspResponder(pki, ocspPort);
		KeyPair tlsKey = TestPki.keyPair("RSA");
		X509Certificate tls = pki.issue("CN=localhost,O=Examplesoft,C=DE", tlsKey.getPublic(), ocsp.url(), null, false, "localhost");
		SecRouterStandIn router = new SecRouterStandIn(routerPort, tlsKey.getPrivate(), tls, pki.ca);
		KonnektorStandIn konnektor = new KonnektorStandIn(pki, konnektorPort, "konnektor:standin", tlsKey.getPrivate(), tls, pki.ca);
		TestPki.write(dir, "ca.der", pki.ca.getEncoded());
		TestPki.write(dir, "secrouter.der", tls.getEncoded());
		KeyStore card = KeyStore.getInstance("PKCS12");
		card.load(null, null);
		for (Object[] k : SimulatedStarcos.KEYS) {
			KeyPair kp = TestPki.keyPair(ec && k[0].equals("enc") ? "EC" : "RSA");
			card.setKeyEntry((String) k[0], kp.getPrivate(), "standin".toCharArray(),
					new Certificate[] { pki.issue("CN=Card " + k[0] + ",O=Examplesoft,C=DE", kp.getPublic(), ocsp.url(), null, false) });
		}
		try (java.io.OutputStream out = Files.newOutputStream(new File(dir, "card.p12").toPath())) {
			card.store(out, "standin".toCharArray());
		}
		ByteArrayOutputStream archive = new ByteArrayOutputStream();
		try (ZipInputStream in = new ZipInputStream(StandIns.class.getClassLoader().getResourceAsStream("SecAuthenticator.jar"));
				ZipOutputStream out = new ZipOutputStream(archive)) {
			for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
				out.putNextEntry(new ZipEntry(e.getName()));
				out.write(in.readAllBytes());
			}
			out.putNextEntry(new ZipEntry("ca/standin-ca.der"));
			out.write(pki.ca.getEncoded());
		}
		TestPki.write(dir, "SecAuthenticator.jar", archive.toByteArray());
		System.out.println("SecRouter on https://localhost:" + router.port() + ", OCSP responder at " + ocsp.url() + ", Konnektor at "
				+ konnektor.url() + ", files in " + dir);
		BufferedReader console = new BufferedReader(new InputStreamReader(System.in));
		for (String line; (line = console.readLine()) != null; ) {
			String session = router.pending;
			if (session != null && (line.trim().equals("accept") || line.trim().equals("deny")))
				router.decide(session, line.trim().equals("accept"));
			else
				System.out.println(session == null ? "No SecSign ID login is pending." : "Type accept or deny.");
		}
	}
}
