/*
 * Value wrapper for a dotted OID: equals and hashCode compare the exact string, so only identical
 * spellings are equal.
 */
package seltato;

/** An ASN.1 object identifier in dotted form. */
public class ObjectId {

	public static final String KEY_USAGE = "2.5.29.15";

	private final String oid;

	public ObjectId(String oid) {
		this.oid = oid;
	}

	@Override
	public String toString() {
		return oid;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof ObjectId && oid.equals(o.toString());
	}

	@Override
	public int hashCode() {
		return oid.hashCode();
	}
}
