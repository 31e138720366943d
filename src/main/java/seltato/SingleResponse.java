/*
 * Wraps a BouncyCastle CertificateID and converts its serial number and hash algorithm OID into
 * the program's own types, while the issuer name and key hashes are passed through unchanged.
 */
package seltato;

import org.bouncycastle.cert.ocsp.CertificateID;

/** The certificate identification of one OCSP status. */
public class SingleResponse {

	private final CertificateID id;

	public SingleResponse(CertificateID id) {
		this.id = id;
	}

	public SerialNumber getSerialNumber() {
		return new SerialNumber(id.getSerialNumber());
	}

	public AlgorithmIdentifier getHashAlgorithm() {
		return new AlgorithmIdentifier(id.getHashAlgOID().getId());
	}

	public byte[] getIssuerNameHash() {
		return id.getIssuerNameHash();
	}

	public byte[] getIssuerKeyHash() {
		return id.getIssuerKeyHash();
	}
}
