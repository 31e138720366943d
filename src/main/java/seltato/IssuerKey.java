/*
 * Value key for an issuer, usable in hash maps: equality compares the name and the key id bytes by
 * content.
 */
package seltato;

import java.util.Arrays;
import java.util.Objects;

/** Identifies an issuer by its name and, optionally, its key id. */
public final class IssuerKey {

	private final DistinguishedName issuer;
	private final byte[] keyId;

	public IssuerKey(DistinguishedName issuer, byte[] keyId) {
		this.issuer = issuer;
		this.keyId = keyId;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof IssuerKey && Objects.equals(issuer, ((IssuerKey) o).issuer)
				&& Arrays.equals(keyId, ((IssuerKey) o).keyId);
	}

	@Override
	public int hashCode() {
		// Consistent with equals; a null key id hashes to 0.
		return Objects.hashCode(issuer) * 31 + Arrays.hashCode(keyId);
	}
}
