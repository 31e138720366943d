package seltato;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.crypto.Cipher;

/**
 * Collects the plain data and, on close, writes its CBC cryptogram to the underlying stream.
 */
public class EncryptingOutputStream extends OutputStream {

	private final ByteArrayOutputStream plain = new ByteArrayOutputStream();
	private final OutputStream out;
	private final CipherKey key;
	private final byte[] iv;
	private final boolean writeIv;
	private final boolean pad;

	/**
	 * @param iv the IV; a shorter one is zero-extended to the block size
	 * @param writeIv true: the IV is written ahead of the cryptogram
	 * @param pad true: ISO 7816-4 padding (80 00 ...) is added
	 */
	public EncryptingOutputStream(OutputStream out, CipherKey key, byte[] iv, boolean writeIv, boolean pad) {
		this.out = out;
		this.key = key;
		this.iv = iv;
		this.writeIv = writeIv;
		this.pad = pad;
	}

	@Override
	public void write(int b) {
		plain.write(b);
	}

	@Override
	public void close() throws IOException {
		if (pad) {
			plain.write(0x80);
			while (plain.size() % key.blockSize() != 0)
				plain.write(0);
		}
		try {
			byte[] cryptogram = key.cipher(Cipher.ENCRYPT_MODE, iv).doFinal(plain.toByteArray());
			if (writeIv)
				out.write(iv);
			out.write(cryptogram);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new IOException("Encryption failed: " + e, e);
		}
	}
}
