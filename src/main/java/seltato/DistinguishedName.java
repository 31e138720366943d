package seltato;

import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/** A distinguished name, kept in the DER encoding it had in the certificate. */
public final class DistinguishedName {

	private final X500Principal principal;

	public DistinguishedName(X500Principal principal) {
		this.principal = principal;
	}

	public String getName() {
		return principal.getName(X500Principal.RFC2253);
	}

	public byte[] getEncoded() {
		return principal.getEncoded();
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof DistinguishedName && Arrays.equals(getEncoded(), ((DistinguishedName) o).getEncoded());
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(getEncoded());
	}

	@Override
	public String toString() {
		return getName();
	}
}
