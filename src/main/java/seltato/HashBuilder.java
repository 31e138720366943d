package seltato;

/** A SHA-256 hash, e.g. for OCSP nonces. */
public class HashBuilder extends MessageDigest {

	public HashBuilder() {
		super("SHA-256");
	}
}
