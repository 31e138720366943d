/*
 * Routes next and nextBytes to a SecureRandom, so the draws of Random's other methods come from it
 * as well.
 */
package seltato;

import java.security.SecureRandom;
import java.util.Random;

/** A Random whose numbers come from a SecureRandom. */
public class SecureRandomWrapper extends Random {

	private final SecureRandom secure;

	public SecureRandomWrapper(SecureRandom secure) {
		this.secure = secure;
	}

	@Override
	protected int next(int bits) {
		// Keeps the top bits of a 32-bit draw: for 8 bits, shifting by 24 leaves 0 to 255.
		return secure.nextInt() >>> (32 - bits);
	}

	@Override
	public void nextBytes(byte[] bytes) {
		secure.nextBytes(bytes);
	}
}
