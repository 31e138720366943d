package seltato;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;

/** The bytes of a PKCS#12 key store. */
public class KeyStoreSource {

	private final byte[] data;

	/** @param extra further DER certificates; none are used */
	public KeyStoreSource(byte[] data, byte[][] extra) {
		this.data = data;
	}

	/** @throws Exception for a wrong password or data that is no PKCS#12 */
	KeyStore load(String password) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new ByteArrayInputStream(data), password.toCharArray());
		return ks;
	}
}
