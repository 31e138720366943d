package seltato;

import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;

/** The response extensions of an OCSP response. */
public class ResponseExtensions {

	private final BasicOCSPResp basic;

	public ResponseExtensions(BasicOCSPResp basic) {
		this.basic = basic;
	}

	/** @return the returned nonce, or null */
	public NonceValue getNonce() {
		org.bouncycastle.asn1.x509.Extension e = basic.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
		return e == null ? null : new NonceValue(e.getExtnValue().getOctets());
	}
}
