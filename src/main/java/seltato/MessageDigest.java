package seltato;

import java.security.NoSuchAlgorithmException;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/** The program's hash class over java.security.MessageDigest. */
public class MessageDigest implements Digest {

	private final java.security.MessageDigest md;

	/**
	 * @param algorithm a digest name or OID, e.g. "SHA-256"; Bouncy Castle serves those the JDK lacks
	 * @throws IllegalArgumentException for an unknown algorithm
	 */
	public MessageDigest(String algorithm) {
		java.security.MessageDigest d;
		try {
			d = java.security.MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			try {
				d = java.security.MessageDigest.getInstance(algorithm, new BouncyCastleProvider());
			} catch (NoSuchAlgorithmException e2) {
				throw new IllegalArgumentException("Unknown digest algorithm " + algorithm);
			}
		}
		md = d;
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
