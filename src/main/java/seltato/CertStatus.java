/*
 * Wraps one Bouncy Castle single OCSP response and exposes its dates, its status as a number, its
 * revocation details and its ISIS-MTT cert hash extension; the revocation getters read the revoked
 * status only after getStatus reports 1.
 */
package seltato;

import java.util.Date;

import org.bouncycastle.asn1.isismtt.ocsp.CertHash;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;

/** The status of one certificate in an OCSP response: 0 good, 1 revoked, 2 unknown. */
public class CertStatus {

	private final SingleResp resp;

	public CertStatus(SingleResp resp) {
		this.resp = resp;
	}

	public SingleResponse getSingleResponse() {
		return new SingleResponse(resp.getCertID());
	}

	public Date getThisUpdate() {
		return resp.getThisUpdate();
	}

	public Date getNextUpdate() {
		return resp.getNextUpdate();
	}

	public int getStatus() {
		Object s = resp.getCertStatus();
		// Bouncy Castle reports good as a null status, so null maps to 0; a status that is neither
		// revoked nor unknown maps to 3, which toString names "other".
		return s == null ? 0 : s instanceof RevokedStatus ? 1 : s instanceof UnknownStatus ? 2 : 3;
	}

	/** The single extension with this id (the ISIS-MTT cert hash), or null. */
	public Extension getExtension(ExtensionId id) {
		org.bouncycastle.asn1.x509.Extension e = resp.getExtension(new org.bouncycastle.asn1.ASN1ObjectIdentifier(id.toString()));
		// Only the ISIS-MTT cert hash id yields an extension, so any other id gives null even when
		// the response carries it.
		if (e == null || !ExtensionId.ISIS_MTT_CERT_HASH.equals(id.toString()))
			return null;
		return new CertHashExt(CertHash.getInstance(e.getParsedValue()));
	}

	public Date getRevocationTime() {
		return getStatus() == 1 ? ((RevokedStatus) resp.getCertStatus()).getRevocationTime() : null;
	}

	public int getRevocationReason() {
		RevokedStatus r = getStatus() == 1 ? (RevokedStatus) resp.getCertStatus() : null;
		// -1 means the certificate is not revoked or its revocation carries no reason.
		return r != null && r.hasRevocationReason() ? r.getRevocationReason() : -1;
	}

	@Override
	public String toString() {
		String[] names = { "good", "revoked", "unknown", "other" };
		return "serial " + getSingleResponse().getSerialNumber() + ": " + names[getStatus()]
				+ (getStatus() == 1 ? " since " + getRevocationTime() : "");
	}
}
