/*
 * Wraps a certificate serial number as a BigInteger: equal and hashed by value, and shown as
 * upper-case hex.
 */
package seltato;

import java.math.BigInteger;

/** A certificate serial number. */
public final class SerialNumber {

	private final BigInteger value;

	public SerialNumber(BigInteger value) {
		this.value = value;
	}

	BigInteger toBigInteger() {
		return value;
	}

	/** The number in hex. */
	public String asText() {
		// Has no leading zeros or padding: 255 gives "FF", and a negative value keeps its minus
		// sign.
		return value.toString(16).toUpperCase();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SerialNumber && value.equals(((SerialNumber) o).value);
	}

	@Override
	public int hashCode() {
		return value.hashCode();
	}

	@Override
	public String toString() {
		return asText();
	}
}
