package seltato;

import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.style.BCStyle;

/** A distinguished name, kept in the DER encoding it had in the certificate. */
public final class DistinguishedName {

	private final X500Principal principal;

	public DistinguishedName(X500Principal principal) {
		this.principal = principal;
	}

	public String getName() {
		return principal.getName(X500Principal.RFC2253);
	}

	/** The first value of the attribute, or null. */
	private String attribute(org.bouncycastle.asn1.ASN1ObjectIdentifier type) {
		org.bouncycastle.asn1.x500.RDN[] rdns = org.bouncycastle.asn1.x500.X500Name.getInstance(principal.getEncoded()).getRDNs(type);
		return rdns.length == 0 ? null : rdns[0].getFirst().getValue().toString();
	}

	public String getCommonName() {
		return attribute(BCStyle.CN);
	}

	public String getOrganization() {
		return attribute(BCStyle.O);
	}

	public String getCountry() {
		return attribute(BCStyle.C);
	}

	/**
	 * A name for people: the common name, else the whole name.
	 * @param withOrganization true: the organization follows the common name
	 */
	public String getDisplayName(boolean withOrganization) {
		String cn = getCommonName();
		if (cn == null)
			return getName();
		return withOrganization && getOrganization() != null ? cn + ", " + getOrganization() : cn;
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
