/*
 * Stand-in for a time-stamp authority (RFC 3161): real time-stamp tokens signed with a key whose
 * certificate (critical id-kp-timeStamping) a TestPki issued. Used in-process by the tests.
 */
package stubs;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

public class TimeStampAuthority {

	public final KeyPair key = TestPki.keyPair("RSA");
	public final X509Certificate cert;
	private final TestPki pki;
	private long serial;

	public TimeStampAuthority(TestPki pki) {
		this.pki = pki;
		cert = pki.issue("CN=Test TSA,O=Examplesoft,C=DE", key.getPublic(), null, KeyPurposeId.id_kp_timeStamping, false);
	}

	/** The response to a time-stamp request, stamped at the time. */
	public TimeStampResponse respond(TimeStampRequest request, Date time) throws Exception {
		TimeStampTokenGenerator gen = new TimeStampTokenGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key.getPrivate(), cert),
				new JcaDigestCalculatorProviderBuilder().build().get(new org.bouncycastle.asn1.x509.AlgorithmIdentifier(TSPAlgorithms.SHA1)),
				new ASN1ObjectIdentifier("1.2.3.4"));
		gen.addCertificates(new JcaCertStore(List.of(cert, pki.ca)));
		return new TimeStampResponseGenerator(gen, TSPAlgorithms.ALLOWED).generate(request, BigInteger.valueOf(++serial), time);
	}

	/** A DER time-stamp token (ContentInfo) over the SHA-256 digest. */
	public byte[] stamp(byte[] sha256) throws Exception {
		org.bouncycastle.tsp.TimeStampRequestGenerator gen = new org.bouncycastle.tsp.TimeStampRequestGenerator();
		gen.setCertReq(true);
		TimeStampRequest req = gen.generate(TSPAlgorithms.SHA256, sha256);
		return respond(req, new Date()).getTimeStampToken().getEncoded();
	}
}
