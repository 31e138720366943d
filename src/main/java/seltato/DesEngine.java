package seltato;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** Single DES in ECB mode over whole 8-byte blocks. */
public class DesEngine {

	private Cipher cipher;

	public void initEncrypt(byte[] key) throws CryptoException {
		init(Cipher.ENCRYPT_MODE, key);
	}

	public void initDecrypt(byte[] key) throws CryptoException {
		init(Cipher.DECRYPT_MODE, key);
	}

	private void init(int mode, byte[] key) throws CryptoException {
		try {
			cipher = Cipher.getInstance("DES/ECB/NoPadding");
			cipher.init(mode, new SecretKeySpec(key, "DES"));
		} catch (Exception e) {
			throw new CryptoException("DES init failed: " + e);
		}
	}

	/** Processes len bytes (a multiple of 8) and returns the number of bytes written. */
	public int processBlock(byte[] in, int off, int len, byte[] out, int outOff) {
		try {
			return cipher.doFinal(in, off, len, out, outOff);
		} catch (Exception e) {
			throw new IllegalStateException("DES failed: " + e, e);
		}
	}
}
