package seltato;

import org.bouncycastle.crypto.Mac;
import org.bouncycastle.crypto.params.KeyParameter;

/**
 * A secure messaging MAC over input padded with ISO/IEC 9797-1 method 2 (80 00 ...).
 */
public abstract class MacCalculator {

	private final Mac mac;
	private final int blockSize;
	private long count;

	protected MacCalculator(Mac mac, byte[] key, int blockSize) {
		mac.init(new KeyParameter(key));
		this.mac = mac;
		this.blockSize = blockSize;
	}

	public void update(byte[] data) {
		updateRange(data, 0, data.length);
	}

	public void updateByte(int b) {
		mac.update((byte) b);
		count++;
	}

	public void updateRange(byte[] data, int off, int len) {
		mac.update(data, off, len);
		count += len;
	}

	/** Pads all input so far to the next block boundary. */
	public void padBlock() {
		updateByte(0x80);
		while (count % blockSize != 0)
			updateByte(0);
	}

	/** Pads, computes the MAC and returns its first n bytes. */
	public byte[] finish(int n) {
		padBlock();
		byte[] out = new byte[mac.getMacSize()];
		mac.doFinal(out, 0);
		byte[] result = new byte[n];
		System.arraycopy(out, 0, result, 0, n);
		return result;
	}
}
