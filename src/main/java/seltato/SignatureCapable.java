package seltato;

/** A card that signs and holds certificates. */
public interface SignatureCapable {

	/** Signs the SHA-256 hash of the data with the authentication key (PKCS#1 v1.5). */
	byte[] sign(byte[] toSign) throws CardResponseException, AuthException;

	byte[] readSignatureCertificate() throws CardResponseException, AuthException;

	byte[] readAuthCertificate() throws CardResponseException, AuthException;
}
