package seltato;

import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.macs.ISO9797Alg3Mac;

/** ISO/IEC 9797-1 MAC algorithm 3 (retail MAC) with a two- or three-key 3DES key. */
public class DesMac extends MacCalculator {

	public DesMac(CipherKey key) throws CryptoException {
		super(new ISO9797Alg3Mac(new DESEngine()), desKey(key), 8);
	}

	private static byte[] desKey(CipherKey key) throws CryptoException {
		if (key.isAes() || (key.getKeyBytes().length != 16 && key.getKeyBytes().length != 24))
			throw new CryptoException("The DES MAC needs a 16 or 24 byte 3DES key");
		return key.getKeyBytes();
	}
}
