package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;

/**
 * Collects a one-block IV followed by a CBC cryptogram and, on close, writes the plain data to the
 * underlying stream.
 */
public class DecryptingOutputStream extends OutputStream {

	private final ByteArrayOutputStream data = new ByteArrayOutputStream();
	private final OutputStream out;
	private final CipherKey key;
	private final boolean unpad;

	/**
	 * @param ivInData kept for the callers' form: the IV always leads the data
	 * @param unpad true: the ISO 7816-4 padding is removed
	 */
	public DecryptingOutputStream(OutputStream out, CipherKey key, boolean ivInData, boolean unpad) {
		this.out = out;
		this.key = key;
		this.unpad = unpad;
	}

	@Override
	public void write(int b) {
		data.write(b);
	}

	@Override
	public void close() throws IOException {
		byte[] all = data.toByteArray();
		int ivLength = key.blockSize();
		if (all.length < ivLength || (all.length - ivLength) % key.blockSize() != 0)
			throw new IOException("Cryptogram is not block aligned");
		byte[] iv = new byte[ivLength];
		System.arraycopy(all, 0, iv, 0, ivLength);
		byte[] plain;
		try {
			plain = key.cipher(Cipher.DECRYPT_MODE, iv).doFinal(all, ivLength, all.length - ivLength);
		} catch (Exception e) {
			throw new IOException("Decryption failed: " + e, e);
		}
		int len = plain.length;
		if (unpad) {
			while (len > 0 && plain[len - 1] == 0)
				len--;
			if (len == 0 || (plain[len - 1] & 0xff) != 0x80)
				throw new IOException("Bad padding");
			len--;
		}
		out.write(plain, 0, len);
	}
}
