package seltato;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;

/** AES-CMAC that starts with the send sequence counter as its first block. */
public class AesMac extends MacCalculator {

	/**
	 * @param ssc the send sequence counter, 16 bytes
	 * @param withSsc true: the SSC is the MAC's first input (the callers always set it)
	 */
	public AesMac(MacParams params, CipherKey key, byte[] ssc, boolean withSsc) throws CryptoException {
		super(new CMac(AESEngine.newInstance(), 128), aesKey(key), 16);
		if (withSsc)
			update(ssc);
	}

	private static byte[] aesKey(CipherKey key) throws CryptoException {
		if (!key.isAes())
			throw new CryptoException("The AES MAC needs an AES key");
		return key.getKeyBytes();
	}
}
