package seltato;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** A secure messaging key: 3DES (16 or 24 bytes) or AES (16, 24 or 32 bytes). */
public class CipherKey {

	private final boolean aes;
	private final byte[] key;

	/** @param algorithm "AES" or "DESede" */
	public CipherKey(String algorithm, byte[] key) {
		this.aes = "AES".equals(algorithm);
		this.key = key.clone();
	}

	boolean isAes() {
		return aes;
	}

	byte[] getKeyBytes() {
		return key;
	}

	public int blockSize() {
		return aes ? 16 : 8;
	}

	/** Encrypts one block in ECB mode. */
	public byte[] encrypt(byte[] block) {
		try {
			return cipher(Cipher.ENCRYPT_MODE, null).doFinal(block);
		} catch (Exception e) {
			throw new IllegalStateException("Block encryption failed: " + e, e);
		}
	}

	/** A cipher for this key: CBC with the IV zero-extended to a block, or ECB when iv is null. */
	Cipher cipher(int mode, byte[] iv) throws Exception {
		byte[] k = key;
		if (!aes && key.length == 16) {
			// two-key 3DES: K1 K2 K1
			k = new byte[24];
			System.arraycopy(key, 0, k, 0, 16);
			System.arraycopy(key, 0, k, 16, 8);
		}
		String alg = aes ? "AES" : "DESede";
		Cipher c = Cipher.getInstance(alg + (iv == null ? "/ECB/NoPadding" : "/CBC/NoPadding"));
		SecretKeySpec spec = new SecretKeySpec(k, alg);
		if (iv == null) {
			c.init(mode, spec);
		} else {
			byte[] fullIv = new byte[blockSize()];
			System.arraycopy(iv, 0, fullIv, 0, Math.min(iv.length, fullIv.length));
			c.init(mode, spec, new IvParameterSpec(fullIv));
		}
		return c;
	}
}
