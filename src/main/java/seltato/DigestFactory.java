/*
 * Creates a digest from an OID's string form, turning an IllegalArgumentException into
 * UnknownAlgorithmException.
 */
package seltato;

/** Creates digests by their OID. */
public class DigestFactory {

	public static MessageDigest create(ObjectId oid) throws UnknownAlgorithmException {
		try {
			return new MessageDigest(oid.toString());
		} catch (IllegalArgumentException e) {
			throw new UnknownAlgorithmException(e.getMessage());
		}
	}
}
