package seltato;

/** A card that signs and holds certificates. */
public interface SignatureCapable {

	/** Signs the SHA-256 hash of the data with the authentication key (PKCS#1 v1.5). */
	byte[] sign(byte[] toSign) throws CardResponseException, AuthException;

	/** A qualified signature with the signature key over a hash with its DigestInfo prefix. */
	byte[] signQualifiedWithHash(byte[] hash, byte[] expAlgId, Digest hasher, boolean usePKCS1_15, byte[] securedHash)
			throws CardResponseException, AuthException;

	/** A qualified signature with the signature key over the hash of the data, after PIN entry. */
	byte[] signQualifiedWithPinEntry(byte[] toSign, byte[] preamble, Digest digester, boolean usePKCS1_15, CredentialDialog dialog)
			throws CardResponseException, AuthException;

	byte[] readSignatureCertificate() throws CardResponseException, AuthException;

	byte[] readAuthCertificate() throws CardResponseException, AuthException;
}
