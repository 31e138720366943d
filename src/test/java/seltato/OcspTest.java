/*
 * Tests the OCSP check of certificates against a local responder stub and a one-CA test PKI. It
 * also validates hand-built responses and runs the chain check in CertValidator. Class setup
 * starts the responder once and builds a validator whose store holds only the test CA. Every leaf
 * from issue() shares one RSA key pair. Outcomes are expressed as AuthException codes through
 * code(), where -1 means the call returned normally. The PKI and responder are shared, so serials
 * revoked or marked unknown in one test stay that way for the rest of the run.
 */
package seltato;

import static org.junit.Assert.*;

import java.math.BigInteger;
import java.net.ServerSocket;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Date;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.OcspResponder;
import stubs.TestPki;

public class OcspTest {

	static TestPki pki;
	static OcspResponder responder;
	static X509Cert ca;
	static CertValidator validator;
	static final KeyPair KEY = TestPki.keyPair("RSA");

	@BeforeClass
	public static void start() throws Exception {
		pki = new TestPki();
		responder = new OcspResponder(pki, 0);
		ca = new X509Cert(pki.ca.getEncoded());
		// The store holds only the test CA, so chains from any other CA fail.
		validator = new CertValidator(new CertStore(Arrays.asList(ca)));
	}

	@AfterClass
	public static void stop() {
		responder.stop();
	}

	static X509Cert issue(String cn, String url) throws Exception {
		// Issues a leaf under the test CA with the given OCSP URL, which may be null for a
		// certificate with no URL.
		return new X509Cert(pki.issue("CN=" + cn, KEY.getPublic(), url, null, false).getEncoded());
	}

	static BigInteger serial(X509Cert c) {
		// Reads the serial back from its hex text so it can be passed to the PKI's revoke and
		// setUnknown.
		return new BigInteger(c.getSerialNumber().asText(), 16);
	}

	/**
	 * The ocsp.useGet property selects GET or POST requests; each call builds a new checker with
	 * an empty issuer-to-URL table.
	 */
	static OcspChecker checker(String useGet) {
		Properties p = new Properties();
		p.setProperty("ocsp.useGet", useGet);
		return new OcspChecker(new Hashtable<IssuerKey, OcspUrlSource>(), null, 5000, 5000, new Settings(new PropertySource(), p));
	}

	interface Call {
		void run() throws Exception;
	}

	/**
	 * Returns the AuthException code, or -1 when the call completes; any other exception
	 * propagates and fails the test.
	 */
	static int code(Call c) throws Exception {
		try {
			c.run();
			return -1;
		} catch (AuthException e) {
			return e.getCode();
		}
	}

	@Test
	public void checkOnlineByPostAndGet() throws Exception {
		X509Cert good = issue("good", responder.url()), revoked = issue("revoked", responder.url()), unknown = issue("unknown", responder.url());
		// The revocation time lies one hour before the check.
		pki.revoke(serial(revoked), new Date(System.currentTimeMillis() - 3600000));
		pki.setUnknown(serial(unknown));
		// The same three cases run once by POST and once by GET.
		for (String get : new String[] { "false", "true" }) {
			CheckResult r = new CheckResult();
			checker(get).check(good, ca, true, r, validator);
			assertEquals(0, r.getStatus());
			// When the responder echoes the nonce, the checker records this message and does not
			// check the response age.
			assertTrue(r.getMessages().contains("OCSP responder returned the correct nonce. Check of the response time skipped.\n"));
			CheckResult rr = new CheckResult();
			// Revocation raises 308 and leaves status 1 in the result; an unknown status raises
			// 319.
			assertEquals(308, code(() -> checker(get).check(revoked, ca, true, rr, validator)));
			assertEquals(1, rr.getStatus());
			assertEquals(319, code(() -> checker(get).check(unknown, ca, false, new CheckResult(), validator)));
		}
		// without settings (POST) and without a result
		new OcspChecker(new Hashtable<IssuerKey, OcspUrlSource>(), null, 5000, 5000, null).check(good, ca, true, null, validator);
	}

	@Test
	public void checkRefusesMissingBadAndUnreachableUrls() throws Exception {
		int port;
		// Binds a free port and closes it at once, so connections to it are refused.
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		X509Cert closed = issue("closed", "http://127.0.0.1:" + port + "/ocsp");
		assertEquals(313, code(() -> checker("false").check(closed, ca, false, new CheckResult(), validator)));
		// Starts a responder on that same port after the refused check.
		OcspResponder late = new OcspResponder(pki, port);
		try {
			// the refused URL is skipped for the retry delay, though the responder answers now
			assertEquals(313, code(() -> checker("false").check(closed, ca, false, new CheckResult(), validator)));
		} finally {
			late.stop();
		}
		// An ldap URL and a certificate with no URL both give 316.
		assertEquals(316, code(() -> checker("false").check(issue("ldap", "ldap://127.0.0.1/ocsp"), ca, false, new CheckResult(), validator)));
		assertEquals(316, code(() -> checker("false").check(issue("none", null), ca, false, new CheckResult(), validator)));
	}

	/**
	 * Builds the OCSP certificate ID from SHA-1 hashes of the issuer's name and key plus the
	 * serial, as the built responses expect.
	 */
	static CertificateID id(X509Certificate issuer, BigInteger serial) throws Exception {
		return new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
				new JcaX509CertificateHolder(issuer), serial);
	}

	/**
	 * Empty extension list for responses that carry none.
	 */
	static final Extension[] NONE = new Extension[0];

	/** Validates a response built with the given parts; returns the AuthException code, or -1. */
	static int validate(X509Cert cert, CheckResult r, byte[] nonce, CertificateID id, CertificateStatus st, Date producedAt,
			Extension[] single, Extension[] resp, KeyPair signer, X509Certificate signerCert) throws Exception {
		// Builds a DER OCSP response signed by the given key and certificate, then validates it
		// with a POST checker against the test CA, expecting the given nonce.
		byte[] der = OcspResponder.build(id, st, producedAt, null, single, resp, signer.getPrivate(), signerCert, pki.ca);
		return code(() -> checker("false").validateResponse(cert, ca, new OcspResponse(der), r, validator, nonce, true));
	}

	@Test
	public void validateResponseRefusesBadResponses() throws Exception {
		X509Cert cert = issue("offline", null);
		BigInteger sn = serial(cert);
		CertificateID id = id(pki.ca, sn);
		Date now = new Date();
		KeyPair rk = pki.responderKey;
		X509Certificate rc = pki.responder;
		// The certHash extension carries a hash of the checked certificate's encoding; with the
		// right hash the first response passes.
		Extension[] hash = { OcspResponder.certHash(cert.getEncoded()) };
		// Baseline: matching ID, GOOD, produced now, signed by the responder key, so the result is
		// -1.
		assertEquals(-1, validate(cert, new CheckResult(), null, id, CertificateStatus.GOOD, now, hash, NONE, rk, rc));
		// A different serial, or the responder named as issuer, gives an ID that does not match,
		// code 309.
		assertEquals(309, validate(cert, new CheckResult(), null, id(pki.ca, sn.add(BigInteger.ONE)), CertificateStatus.GOOD, now, hash, NONE, rk, rc));
		assertEquals(309, validate(cert, new CheckResult(), null, id(pki.responder, sn), CertificateStatus.GOOD, now, hash, NONE, rk, rc));
		Extension[] nonce = { OcspResponder.nonce(new byte[] { 1, 2, 3 }) };
		// The response carries nonce 1,2,3 but 1,2,4 is expected, so 319.
		assertEquals(319, validate(cert, new CheckResult(), new byte[] { 1, 2, 4 }, id, CertificateStatus.GOOD, now, hash, nonce, rk, rc));
		CheckResult old = new CheckResult();
		// With a check date of now and a response produced an hour earlier, the age check fails
		// with 319 and sets status 2.
		old.setDate(now);
		assertEquals(319, validate(cert, old, null, id, CertificateStatus.GOOD, new Date(now.getTime() - 3600000), hash, NONE, rk, rc));
		assertEquals(2, old.getStatus());
		// without a check date the age is checked against now
		assertEquals(319, validate(cert, new CheckResult(), null, id, CertificateStatus.GOOD, new Date(now.getTime() - 3600000), hash, NONE, rk, rc));
		// An archive cutoff one day after the certificate's notAfter gives 324.
		Extension cutoff = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff, false,
				new ASN1GeneralizedTime(new Date(cert.getNotAfter().getTime() + 86400000L)).getEncoded());
		assertEquals(324, validate(cert, new CheckResult(), null, id, CertificateStatus.GOOD, now, new Extension[] { hash[0], cutoff }, NONE, rk, rc));
		// Signing with the leaf key while naming the responder certificate breaks the signature,
		// code 307.
		assertEquals(307, validate(cert, new CheckResult(), null, id, CertificateStatus.GOOD, now, hash, NONE, KEY, rc));
		X509Certificate noEku = pki.issue("CN=no ocsp signing", KEY.getPublic(), null, null, true);
		// This signer certificate is refused with 311, although it was issued by the test CA.
		assertEquals(311, validate(cert, new CheckResult(), null, id, CertificateStatus.GOOD, now, hash, NONE, KEY, noEku));
		// A certHash over other bytes is refused with 307, the same code as a bad signature.
		Extension[] wrongHash = { OcspResponder.certHash(new byte[] { 1 }) };
		assertEquals(307, validate(cert, new CheckResult(), null, id, CertificateStatus.GOOD, now, wrongHash, NONE, rk, rc));
	}

	@Test
	public void revokedAfterCheckDateIsMarkedRevokedWithStatusGood() throws Exception {
		X509Cert cert = issue("later revoked", null);
		CheckResult r = new CheckResult();
		// The check date is one day ago and the revocation is now, so validation returns normally
		// with status 0, and the result is still flagged revoked.
		r.setDate(new Date(System.currentTimeMillis() - 86400000L));
		assertEquals(-1, validate(cert, r, null, id(pki.ca, serial(cert)), new RevokedStatus(new Date(), 1), new Date(), NONE, NONE,
				pki.responderKey, pki.responder));
		assertEquals(0, r.getStatus());
		assertTrue(r.isRevoked());
	}

	@Test
	public void certValidatorChecksChainWithOcsp() throws Exception {
		X509Cert good = issue("tls good", responder.url()), revoked = issue("tls revoked", responder.url());
		pki.revoke(serial(revoked), new Date(System.currentTimeMillis() - 60000));
		Vector<String> warnings = new Vector<>(), path = new Vector<>();
		// With no intermediates the chain runs straight from the leaf to the test CA.
		validator.setIntermediates(new X509Cert[0]);
		// A good chain returns 1 and fills path from the leaf up to the CA subject.
		assertEquals(1, validator.validate(good, new Date(), warnings, path, false, true, false));
		assertEquals(Arrays.asList("CN=tls good", ca.getSubject().getName()), path);
		// A revoked leaf returns 0 and adds an OCSP warning.
		assertEquals(0, validator.validate(revoked, new Date(), warnings, new Vector<String>(), false, true, false));
		assertTrue(warnings.lastElement().startsWith("OCSP check of CN=tls revoked failed: Certificate was revoked"));
		// The CA of a separate TestPki has no chain to the store, so validate returns 0 with a
		// chain warning.
		X509Cert foreign = new X509Cert(new TestPki().ca.getEncoded());
		assertEquals(0, validator.validate(foreign, new Date(), warnings, new Vector<String>(), false, true, false));
		assertTrue(warnings.lastElement().startsWith("No valid certificate chain"));
	}
}
