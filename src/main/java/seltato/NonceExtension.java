package seltato;

import java.io.IOException;

import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;

/** The OCSP nonce request extension: the nonce in an OCTET STRING, not critical. */
public class NonceExtension {

	private final byte[] nonce;

	public NonceExtension(byte[] nonce) {
		this.nonce = nonce;
	}

	org.bouncycastle.asn1.x509.Extension toExtension() throws IOException {
		return new org.bouncycastle.asn1.x509.Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false,
				new DEROctetString(nonce).getEncoded());
	}
}
