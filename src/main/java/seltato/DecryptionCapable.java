package seltato;

/** A card that decrypts with its encryption key. */
public interface DecryptionCapable {

	byte[] decrypt(byte[] encryptedData) throws AuthException;

	byte[] readEncryptionCertificate() throws CardResponseException, AuthException;
}
