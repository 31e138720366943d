package seltato;

/** The key usage extension. */
public class KeyUsage extends Extension {

	private final boolean[] bits;

	public KeyUsage(boolean[] bits) {
		this.bits = bits;
	}

	public boolean hasDigitalSignature() {
		// Bit 0 is digitalSignature; shorter arrays, e.g. with trailing zero bits dropped, yield
		// false.
		return bits.length > 0 && bits[0];
	}

	public boolean hasCertSign() {
		return bits.length > 5 && bits[5];
	}
}
