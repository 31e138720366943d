/*
 * Holds session key material passed to the constructor, storing each array and key as given
 * without copying; only the encryption and MAC keys can be read back afterwards.
 */
package seltato;

public class SessionKeys {
	private byte[]	sessionKey,
					challenge,
					macSeed,
					sessionSeed;

	private CipherKey		encryptionKey,
					macKey;

	public SessionKeys(byte[] sessionKey, byte[] challenge, CipherKey encryptionKey, CipherKey macKey, byte[] macSeed, byte[] sessionSeed) {
		this.sessionKey = sessionKey;
		this.challenge  = challenge;
		this.encryptionKey = encryptionKey;
		this.macKey     = macKey;
		this.macSeed    = macSeed;
		this.sessionSeed= sessionSeed;
	}

	public CipherKey getEncryptionKey() {
		return encryptionKey;
	}

	public CipherKey getMacKey() {
		return macKey;
	}
}
