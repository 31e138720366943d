package seltato;

/** A certificate that can stand in a certification path. */
public abstract class CertPathEntry extends BaseCert {

	/** The certificate's id for the OCSP and status lookups: its serial number bytes. */
	public byte[] getKeyId() {
		return getSerialNumber().toBigInteger().toByteArray();
	}

	/** The issuer's name, which identifies the issuer in the CertStore. */
	public DistinguishedName getIssuerKey() {
		return getIssuer();
	}
}
