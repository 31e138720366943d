/*
 * Builds a DER OCSP request: the constructor adds one certificate id, an optional nonce extension
 * is set, and getEncoded() serializes the unsigned request.
 */
package seltato;

import java.io.IOException;

import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

/** An unsigned OCSP request for one certificate, identified with SHA-1 hashes. */
public class OcspRequest {

	private final OCSPReqBuilder builder = new OCSPReqBuilder();

	public OcspRequest(X509Cert issuerCert, BaseCert cert) throws IOException {
		try {
			// The certificate id holds SHA-1 hashes of the issuer's name and public key plus the
			// serial number; any build failure becomes IOException.
			builder.addRequest(new CertificateID(new JcaDigestCalculatorProviderBuilder().build().get(CertificateID.HASH_SHA1),
					new JcaX509CertificateHolder(issuerCert.getCertificate()), cert.getSerialNumber().toBigInteger()));
		} catch (Exception e) {
			throw new IOException("OCSP request cannot be built: " + e, e);
		}
	}

	public void addExtension(NonceExtension nonce) throws IOException {
		// Replaces any extensions set before, so only the last nonce is sent.
		builder.setRequestExtensions(new Extensions(nonce.toExtension()));
	}

	public byte[] getEncoded() throws IOException {
		try {
			return builder.build().getEncoded();
		} catch (org.bouncycastle.cert.ocsp.OCSPException e) {
			throw new IOException(e);
		}
	}
}
