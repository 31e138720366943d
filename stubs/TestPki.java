/*
 * Stand-in: a test PKI, made at start with Bouncy Castle. It stands in for the real CAs and
 * their OCSP responders: a root CA, a delegated OCSP responder certificate (id-kp-OCSPSigning,
 * id-pkix-ocsp-nocheck) and the end-entity certificates it issues, each with a status (good,
 * revoked or unknown) that OcspResponder answers with.
 */
package stubs;

import java.io.File;
import java.net.InetSocketAddress;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class TestPki {

	private static final AtomicLong serials = new AtomicLong(System.currentTimeMillis());

	public final KeyPair caKey = keyPair("RSA");
	public final X509Certificate ca;
	public final KeyPair responderKey = keyPair("RSA");
	public final X509Certificate responder;
	private final Map<BigInteger, X509Certificate> issued = new ConcurrentHashMap<>();
	private final Map<BigInteger, CertificateStatus> revoked = new ConcurrentHashMap<>();

	public TestPki() {
		ca = build(new X500Name("CN=Test CA,O=Examplesoft,C=DE"), caKey.getPublic(), null, null, false, true);
		responder = issue("CN=Test OCSP Responder,O=Examplesoft,C=DE", responderKey.getPublic(), null, KeyPurposeId.id_kp_OCSPSigning, true);
	}

	public static KeyPair keyPair(String algorithm) {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance(algorithm);
			g.initialize(algorithm.equals("EC") ? 256 : 2048);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Issues a certificate signed by the CA.
	 * @param ocspUrl the OCSP URL written into the certificate, or null
	 * @param eku an extended key usage, or null
	 * @param noCheck true: id-pkix-ocsp-nocheck is added
	 * @param dnsNames subject alternative DNS names
	 */
	public X509Certificate issue(String dn, PublicKey key, String ocspUrl, KeyPurposeId eku, boolean noCheck, String... dnsNames) {
		X509Certificate c = build(new X500Name(dn), key, ocspUrl, eku, noCheck, false, dnsNames);
		issued.put(c.getSerialNumber(), c);
		return c;
	}

	private X509Certificate build(X500Name subject, PublicKey key, String ocspUrl, KeyPurposeId eku, boolean noCheck, boolean isCa,
			String... dnsNames) {
		try {
			Date now = new Date();
			X500Name issuer = isCa ? subject : X500Name.getInstance(ca.getSubjectX500Principal().getEncoded());
			X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(issuer, BigInteger.valueOf(serials.incrementAndGet()),
					new Date(now.getTime() - 86400000L), new Date(now.getTime() + 3650 * 86400000L), subject, key);
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(isCa));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(isCa ? KeyUsage.keyCertSign | KeyUsage.cRLSign
					: KeyUsage.digitalSignature | KeyUsage.keyEncipherment | KeyUsage.keyAgreement));
			if (ocspUrl != null)
				b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(
						AccessDescription.id_ad_ocsp, new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
			if (eku != null)
				b.addExtension(Extension.extendedKeyUsage, eku == KeyPurposeId.id_kp_timeStamping, new ExtendedKeyUsage(eku));
			if (noCheck)
				b.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, DERNull.INSTANCE);
			if (dnsNames.length > 0) {
				GeneralName[] names = new GeneralName[dnsNames.length];
				for (int i = 0; i < names.length; i++)
					names[i] = new GeneralName(GeneralName.dNSName, dnsNames[i]);
				b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(names));
			}
			return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(caKey.getPrivate())));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public void revoke(BigInteger serial, Date when) {
		revoked.put(serial, new RevokedStatus(when, 1));
	}

	public void setUnknown(BigInteger serial) {
		revoked.put(serial, new UnknownStatus());
	}

	/** The certificate this CA issued with that serial, or null. */
	public X509Certificate issued(BigInteger serial) {
		return issued.get(serial);
	}

	/** Good (null) for a certificate this CA issued, unless revoked or set unknown; else unknown. */
	public CertificateStatus statusOf(BigInteger serial) {
		if (!issued.containsKey(serial))
			return new UnknownStatus();
		return revoked.get(serial);
	}

	/** An HTTPS server on 127.0.0.1 at the port (0: a free one) with the TLS key and chain. */
	public static HttpsServer httpsServer(int port, PrivateKey key, X509Certificate... chain) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(null, null);
		ks.setKeyEntry("tls", key, new char[0], chain);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, new char[0]);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.setHttpsConfigurator(new HttpsConfigurator(tls));
		return server;
	}

	/** Writes a DER file into the folder. */
	public static void write(File dir, String name, byte[] der) throws Exception {
		dir.mkdirs();
		Files.write(new File(dir, name).toPath(), der);
	}
}
