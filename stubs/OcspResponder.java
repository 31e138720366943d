/*
 * Stand-in: an OCSP responder on localhost for the certificates of a TestPki. It answers real
 * OCSP requests by GET (/ocsp/<base64>) and POST (/ocsp) with Bouncy Castle: good, revoked (with
 * date) or unknown per certificate, signed by the delegated responder certificate, the request's
 * nonce echoed, and the ISIS-MTT cert hash for good answers.
 */
package stubs;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.isismtt.ocsp.CertHash;
import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.asn1.isismtt.ISISMTTObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.RespID;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpServer;

public class OcspResponder {

	private final TestPki pki;
	private final HttpServer server;

	/** Starts the responder on 127.0.0.1 at the port (0: a free one). */
	public OcspResponder(TestPki pki, int port) throws Exception {
		this.pki = pki;
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/ocsp", ex -> {
			byte[] reply;
			try (InputStream in = ex.getRequestBody()) {
				String path = ex.getRequestURI().getRawPath();
				byte[] req = "POST".equals(ex.getRequestMethod()) ? in.readAllBytes()
						: Base64.getDecoder().decode(URLDecoder.decode(path.substring(path.lastIndexOf('/') + 1), StandardCharsets.US_ASCII));
				reply = respond(req);
				System.out.println("OCSP " + ex.getRequestMethod() + " answered");
			} catch (Exception e) {
				reply = new byte[0];
				System.out.println("OCSP request refused: " + e);
			}
			ex.getResponseHeaders().set("Content-Type", "application/ocsp-response");
			ex.sendResponseHeaders(reply.length > 0 ? 200 : 400, reply.length > 0 ? reply.length : -1);
			ex.getResponseBody().write(reply);
			ex.close();
		});
		server.start();
	}

	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
	}

	public void stop() {
		server.stop(0);
	}

	/** The answer to a DER OCSP request for the one certificate it asks about. */
	public byte[] respond(byte[] requestDer) throws Exception {
		OCSPReq req = new OCSPReq(requestDer);
		CertificateID id = req.getRequestList()[0].getCertID();
		CertificateStatus status = pki.statusOf(id.getSerialNumber());
		X509Certificate cert = pki.issued(id.getSerialNumber());
		Extension[] single = status == CertificateStatus.GOOD ? new Extension[] { certHash(cert.getEncoded()) } : new Extension[0];
		Extension nonce = req.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		return build(id, status, new Date(), null, single, nonce == null ? new Extension[0] : new Extension[] { nonce },
				pki.responderKey.getPrivate(), pki.responder, pki.ca);
	}

	/** The ISIS-MTT cert hash extension: SHA-256 over the DER data. */
	public static Extension certHash(byte[] der) throws Exception {
		return new Extension(ISISMTTObjectIdentifiers.id_isismtt_at_certHash, false, new CertHash(
				new AlgorithmIdentifier(NISTObjectIdentifiers.id_sha256), MessageDigest.getInstance("SHA-256").digest(der)).getEncoded());
	}

	/** The nonce response extension. */
	public static Extension nonce(byte[] nonce) throws Exception {
		return new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce).getEncoded());
	}

	/** A successful OCSP response with one status, signed with the key; certs[0] is the signer. */
	public static byte[] build(CertificateID id, CertificateStatus status, Date producedAt, Date nextUpdate, Extension[] singleExts,
			Extension[] respExts, PrivateKey key, X509Certificate... certs) throws Exception {
		BasicOCSPRespBuilder b = new BasicOCSPRespBuilder(new RespID(X500Name.getInstance(certs[0].getSubjectX500Principal().getEncoded())));
		b.addResponse(id, status, producedAt, nextUpdate, singleExts.length == 0 ? null : new Extensions(singleExts));
		if (respExts.length > 0)
			b.setResponseExtensions(new Extensions(respExts));
		X509CertificateHolder[] chain = new X509CertificateHolder[certs.length];
		for (int i = 0; i < certs.length; i++)
			chain[i] = new JcaX509CertificateHolder(certs[i]);
		return new OCSPRespBuilder().build(OCSPResp.SUCCESSFUL,
				b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key), chain, producedAt)).getEncoded();
	}
}
