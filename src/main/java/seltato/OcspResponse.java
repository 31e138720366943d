/*
 * Parses a DER OCSP response and reads its status, single certificate statuses, times and
 * extensions from the basic response. The basic response is null when the response has no response
 * bytes; getCertStatuses, getCerts and toString allow for that. verify() picks the signing
 * certificate and, on success, records it for getSigner().
 */
package seltato;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;

import org.bouncycastle.asn1.ASN1GeneralizedTime;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.ocsp.ResponderID;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;

/** A parsed OCSP response. */
public class OcspResponse {

	public static final int SUCCESSFUL = 0;

	/**
	 * Indexed by the RFC 6960 responseStatus code; 4 is not assigned there, hence the empty entry.
	 */
	private static final String[] STATUS = { "successful", "malformedRequest", "internalError", "tryLater", "", "sigRequired", "unauthorized" };

	private final OCSPResp resp;
	private final BasicOCSPResp basic;
	private X509Cert signer;

	public OcspResponse(byte[] der) throws DataParseException {
		try {
			resp = new OCSPResp(der);
			// A response type other than basic fails the cast and becomes DataParseException like
			// a parse error.
			basic = (BasicOCSPResp) resp.getResponseObject();
		} catch (Exception e) {
			throw new DataParseException("No OCSP response", e.toString());
		}
	}

	public int getResponseStatus() {
		return resp.getStatus();
	}

	public String getStatusString() {
		int s = resp.getStatus();
		// Codes outside the table read e.g. "status 9".
		return s >= 0 && s < STATUS.length ? STATUS[s] : "status " + s;
	}

	/** @return the certificate statuses, or null without a basic response */
	public CertStatus[] getCertStatuses() {
		if (basic == null)
			return null;
		// One CertStatus per single response, in response order.
		SingleResp[] single = basic.getResponses();
		CertStatus[] out = new CertStatus[single.length];
		for (int i = 0; i < single.length; i++)
			out[i] = new CertStatus(single[i]);
		return out;
	}

	public Date getProducedAt() {
		return basic.getProducedAt();
	}

	public ResponseExtensions getResponseExtensions() {
		return basic.hasExtensions() ? new ResponseExtensions(basic) : null;
	}

	/** The archive cutoff of the single response (or of the response), or null. */
	public Date getArchiveCutoff() {
		// Looks in the first single response first, then in the response extensions; an
		// undecodable value yields null.
		org.bouncycastle.asn1.x509.Extension e = basic.getResponses()[0].getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff);
		if (e == null)
			e = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_archive_cutoff);
		try {
			return e == null ? null : ASN1GeneralizedTime.getInstance(e.getParsedValue()).getDate();
		} catch (Exception ex) {
			return null;
		}
	}

	/**
	 * Verifies the signature with the responder certificate named by the responder id among the
	 * enclosed certificates, or else with the issuer certificate.
	 */
	public boolean verify(X509Cert issuerCert) throws Exception {
		ResponderID rid = basic.getResponderId().toASN1Primitive();
		X509Cert candidate = issuerCert;
		// Each enclosed certificate is matched against the responder id by subject name or by the
		// SHA-1 of its public key bits; the last match wins, and without one the issuer
		// certificate is used.
		for (X509CertificateHolder h : basic.getCerts()) {
			MessageDigest sha1 = new MessageDigest("SHA-1");
			sha1.update(h.getSubjectPublicKeyInfo().getPublicKeyData().getBytes());
			boolean byName = rid.getName() != null && rid.getName().equals(h.getSubject());
			boolean byKey = rid.getKeyHash() != null && Arrays.equals(rid.getKeyHash(), sha1.digest());
			if (byName || byKey)
				candidate = new X509Cert(new JcaX509CertificateConverter().getCertificate(h));
		}
		// On an invalid signature, signer keeps its previous value.
		if (!basic.isSignatureValid(new JcaContentVerifierProviderBuilder().build(candidate.getCertificate())))
			return false;
		signer = candidate;
		return true;
	}

	public X509Cert getSigner() {
		return signer;
	}

	public X509Cert[] getCerts() {
		if (basic == null)
			return new X509Cert[0];
		X509CertificateHolder[] h = basic.getCerts();
		X509Cert[] out = new X509Cert[h.length];
		// One unreadable certificate makes the whole result empty, with a warning logged.
		try {
			for (int i = 0; i < h.length; i++)
				out[i] = new X509Cert(new JcaX509CertificateConverter().getCertificate(h[i]));
		} catch (Exception e) {
			Logger.warn("Certificate in OCSP response cannot be read: " + e);
			return new X509Cert[0];
		}
		return out;
	}

	public byte[] getEncoded() throws IOException {
		return resp.getEncoded();
	}

	@Override
	public String toString() {
		// Without a basic response this reads e.g. "OCSP response tryLater".
		return "OCSP response " + getStatusString() + (basic == null ? "" : " produced at " + basic.getProducedAt());
	}
}
