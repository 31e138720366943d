package seltato;

import java.security.NoSuchAlgorithmException;

/** The program's hash class over java.security.MessageDigest. */
public class MessageDigest implements Digest {

	private final java.security.MessageDigest md;

	/** @param algorithm a JDK digest name or OID, e.g. "SHA-256" */
	public MessageDigest(String algorithm) throws NoSuchAlgorithmException {
		md = java.security.MessageDigest.getInstance(algorithm);
	}

	public String getName() {
		return md.getAlgorithm();
	}

	public int getDigestSize() {
		return md.getDigestLength();
	}

	public void reset() {
		md.reset();
	}

	public void update(byte[] data) {
		md.update(data);
	}

	/** The hash of everything given since the last reset; resets. */
	public byte[] digest() {
		return md.digest();
	}

	public byte[] doFinal() {
		return digest();
	}
}
