package seltato;

/** A hash algorithm named by its standard name, e.g. SHA-256. */
public class HashAlgorithm extends MessageDigest {

	public HashAlgorithm(String name) {
		super(name);
	}
}
